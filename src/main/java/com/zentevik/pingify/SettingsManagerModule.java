/*
 * A React Native module, registered as "Settings". setDefault sends the "Host" key to
 * setCustomPingIP and the "Mode" key to setTestMode, and ignores any other key. contactSupport
 * shares logs through LogGeneration and only prints a failure. openURL opens a URL in whichever
 * app handles it.
 */
package com.zentevik.pingify;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.garbenex.util.LogGeneration;

public class SettingsManagerModule extends ReactContextBaseJavaModule {


  Context context;

  public SettingsManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;

  }

  @Override
  public String getName() {
    return "Settings";
  }

    @ReactMethod
    public void setDefault(String key, String value) {
        // Keys match case-sensitively. A null key throws.
        if (key.equals("Host")) {
            PingifyNativeInterface.setCustomPingIP(value);
        } else if (key.equals("Mode")) {
            PingifyNativeInterface.setTestMode(value);
        }
    }

  @ReactMethod
  public void contactSupport() {
    LogGeneration logGeneration = null;
    try {
      logGeneration = new LogGeneration();
      logGeneration.shareLogs(getCurrentActivity(), "support@vendor.example", "Pingify Support", "");
    } catch (Exception e) {
      System.out.println("networkmanager contactSupport error" + e);
    }
  }


    @ReactMethod
    public void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The stored context is the application context, not an activity, and starting an activity
        // from it requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }
}
