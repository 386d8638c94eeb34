/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.bridge;

/** An array from JS; its toString is the array's JSON text. */
public interface ReadableArray {
}
