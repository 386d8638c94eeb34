/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
