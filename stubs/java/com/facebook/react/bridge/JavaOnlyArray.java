/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;

/** A ReadableArray holding the values of a JSON array. */
public class JavaOnlyArray implements ReadableArray {
    private final JSONArray values;

    public JavaOnlyArray(String json) throws JSONException {
        values = new JSONArray(json);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
