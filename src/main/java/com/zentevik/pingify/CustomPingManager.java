/*
 * A React Native package that builds a new list of three native modules, each tied to the given
 * context, and offers no view managers.
 */
package com.zentevik.pingify;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own native modules "PingManager", "Settings" and "Results" with React Native.
 */
public class CustomPingManager implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The list order is the order AppHost keeps in its LinkedHashMap, and AppStartTest checks that
    // order.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new PingManagerModule(reactContext));
    modules.add(new SettingsManagerModule(reactContext));
    modules.add(new Results(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
