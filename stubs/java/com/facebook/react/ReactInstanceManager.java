/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react;

import java.util.List;

/** Holds the packages a host asks for native modules. */
public class ReactInstanceManager {
    private final List<ReactPackage> packages;

    ReactInstanceManager(List<ReactPackage> packages) {
        this.packages = packages;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }
}
