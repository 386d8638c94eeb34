/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.bridge;

import android.content.Context;

/** A ReactContext on the application context. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
