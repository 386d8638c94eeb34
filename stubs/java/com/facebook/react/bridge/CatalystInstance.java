/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.bridge;

/** The bridge to the JS side; the host gives it to the ReactContext. */
public interface CatalystInstance {
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
