/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.bridge;

/** A JS-side module that native code calls through the CatalystInstance. */
public interface JavaScriptModule {
}
