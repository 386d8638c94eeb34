/*
 * A React Native module, registered as "PingManager", that runs a ping test. startPings registers
 * a "stop-pings" receiver and starts GPSTracker, a WifiMonitor and the native engine. It then
 * starts a timer that sends the engine's network info to JavaScript as a "PingUpdate" event every
 * second. stopPings undoes these steps and sends one final update. testStarted gates startTimer,
 * so JavaScript cannot start the timer while no test is running. The module also loads settings,
 * deletes or names the current test file, and shares result files.
 */
package com.zentevik.pingify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garbenex.util.PooledBroadcastReceiver;
import com.garbenex.util.LocalBroadcastHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PingManagerModule extends ReactContextBaseJavaModule {

  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";

  Context context;
  ReactApplicationContext rContext;

  private Context appContext;
  WeakReference<Activity> ref;
  /**
   * stopTimer sets this to null, so between tests the field is null until startTimer creates a new
   * Timer.
   */
  private Timer statsTimer = new Timer();
  private Boolean testStarted = false;
  private WifiMonitor wm;

  public PingManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
      context = reactContext;
      rContext = reactContext;
      // Created here so that stopPings has a monitor to stop even before any start. startPings
      // replaces it.
      wm = new WifiMonitor(reactContext);
  }

  @Override
  public String getName() {
    return "PingManager";
  }

    @ReactMethod
    public void toggleTest(Boolean value) {
        // The Boolean is unboxed, so JavaScript must pass true or false, not null.
        if (value) {
            startPings();
        } else {
            stopPings();
        }
    }
  public void startPings() {
    testStarted = true;
    System.out.println("networkmanagerStarting Pings");
    IntentFilter filter = new IntentFilter();
    filter.addAction("stop-pings");
    // The receiver is registered both through LocalBroadcastHelper and as a context receiver. A
    // "stop-pings" intent on either route, such as the one MainActivity sends on destroy, reaches
    // pingReceiver.
    LocalBroadcastHelper.register(rContext, pingReceiver, filter);
    // appContext is set only here. If stopPings runs first, the unregister call on the null field
    // lands in the generic catch and is logged.
    appContext = rContext;
    appContext.registerReceiver(pingReceiver, new IntentFilter("stop-pings"));
    Intent intentGPS = new Intent(rContext, GPSTracker.class);

    // From API 26, a foreground service must be started this way. GPSTracker then calls
    // startForeground for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      rContext.startForegroundService(intentGPS); // call Context.startForegroundService()
    } else {
      rContext.startService(intentGPS);
    }
    wm = new WifiMonitor(this.context);
    wm.StartMonitor();
    PingifyNativeInterface.runPingify(android.os.Build.VERSION.SDK_INT);
    // Must follow testStarted = true, or startTimer's guard would return without scheduling.
    startTimer();
  }
  @ReactMethod
  public void loadSettings() {
    System.out.println("networkmanagerLoading settings@");
    WritableMap params = Arguments.createMap();
    // A null result means there are no settings to report, and no event is sent.
    String data = PingifyNativeInterface.GetCurrentSettings();
    if (data != null) {
      params.putString("data", data);
      System.out.println("networkmanager" + data);
      sendEvent(rContext, "SettingsUpdate", params);
    }
  }

  @ReactMethod
  public void startTimer() {
    if (!testStarted) { return; }
    // A cancelled Timer cannot take new tasks. The old one is cancelled and a fresh one made, so
    // repeated calls leave only one timer running.
    stopTimer();
    statsTimer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
          getStats();
      }
    };
    // A delay of 0 and a period of 1000 ms send the first stats at once, then every second, on the
    // Timer's own thread.
    statsTimer.schedule(timerTask, 0, 1000);
  }

  @ReactMethod
  public void stopTimer() {
    if (statsTimer != null) {
      System.out.println("Android Native Stopping Timer");
      statsTimer.cancel();
      statsTimer = null;
    }
  }

  public void stopPings() {
    testStarted = false;
    try {
        // Throws IllegalArgumentException if the receiver is not registered, for example on a
        // second stop.
        appContext.unregisterReceiver(pingReceiver);
    } catch (IllegalArgumentException e) {
        Log.e("PingManagerModule", "Receiver was not registered, unable to remove");
    } catch (Exception e) {
        Log.e("PingManagerModule", "Failed to unregisterReceiver", e);
    }
    LocalBroadcastHelper.unregister(rContext, pingReceiver);
    System.out.println("Android Native Stopping Pings");
    // The engine, the Wi-Fi monitor, GPS tracking and the timer are stopped in turn. The getStats
    // call that follows then sends JavaScript the last state.
    PingifyNativeInterface.terminatePingify();
    wm.StopMonitor();
    Intent intentGPS = new Intent(rContext, GPSTracker.class);
    rContext.stopService(intentGPS);
    stopTimer();
    getStats();
  }

  @ReactMethod
  public void deleteCurrentTest() {
    PingifyNativeInterface.DeleteCurrentFile();
  }

  @ReactMethod
  public void getUpdatedStats(){
    getStats();
  }

  @ReactMethod
  public void saveTest(String name) {
    PingifyNativeInterface.SetCustomFilename(name);
  }

  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         @Nullable WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  private void getStats() {
      WritableMap params = Arguments.createMap();
      // The native getter is called twice. The value sent is the one from the second call, and no
      // event goes out when the first call returns null.
      if (PingifyNativeInterface.GetCurrentNetworkInfo() != null) {
          params.putString("data", PingifyNativeInterface.GetCurrentNetworkInfo());
          System.out.println("Android Native Sending Stats to RN");
          sendEvent(rContext, "PingUpdate", params);
      }
  }

    /**
     * Runs when "stop-pings" arrives. It stops the test, then passes an empty name to
     * SetCustomFilename.
     */
    private BroadcastReceiver pingReceiver = new PooledBroadcastReceiver() {
        public void receive(Context context, Intent intent) {
            stopPings();
            PingifyNativeInterface.SetCustomFilename("");
        }
    };

  @ReactMethod
  public void getFilePath(String filename) {
            String path = PingifyNativeInterface.GetFilePath(filename);
            File tsv = new File(path);

            try {
            // getCurrentActivity returns null when no activity is attached.
            // act.getApplicationContext then throws, which the catch below prints.
            ref = new WeakReference<Activity>(getCurrentActivity());
            Activity act = ref.get();

            // The authority is the package name plus ".com.zentevik.pingify.logfileprovider". With
            // package com.zentevik.pingify it becomes
            // com.zentevik.pingify.com.zentevik.pingify.logfileprovider, and it must equal
            // LogFileProvider's declared authority.
            Uri uri = LogFileProvider.getUriForFile(act, act.getApplicationContext().getPackageName() + ".com.zentevik.pingify.logfileprovider", tsv);

            // The message/rfc822 type steers the chooser toward email apps, and the file is
            // attached through the content URI stream.
            ShareCompat.IntentBuilder.from(act)
                    .setType("message/rfc822")
                    .addEmailTo("")
                    .setSubject("")
                    .setText("")
                    .setChooserTitle("")
                    .setStream(uri)
                    .startChooser();
        } catch (Exception e) {
                System.out.println("networkmanagercould not send tsv file" + e);
                e.printStackTrace();
      }
  }
}
