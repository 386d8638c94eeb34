package com.zentevik.pingify;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import cl.json.RNSharePackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.zentevik.pingify.util.Logging;
import com.crashlytics.android.Crashlytics;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Application entry: sets up crash reporting and React Native, prepares the data directory, and
 * loads native settings.
 */
public class MainApplication extends Application implements ReactApplication {

  private static Logging.LogHandler log = Logging.getLogger(MainApplication.class);

  // Static reference to the app instance. It is a weak reference
  // so garbage collection can still tear down the app and clear it.
  public static WeakReference<MainApplication> appReference;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new RNDeviceInfo(),
          new MainReactPackage(),
            new SvgPackage(),
            new LinearGradientPackage(),
            new RNGestureHandlerPackage(),
            new MapsPackage(),
            new RNSharePackage(),
          new CustomPingManager()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up Crashlytics through Fabric.
    Fabric.with(this, new Crashlytics());

    // Must run before React Native loads any of its native libraries.
    SoLoader.init(this, /* native exopackage */ false);
    //setup file system data path
    File insightsdir = new File(getFilesDir().getAbsolutePath() + "/data");
    // mkdir creates only this last level; the files directory itself always exists. A failed mkdir
    // is not checked.
    if (!insightsdir.exists()) {
      insightsdir.mkdir();
    }
    // Receives the files directory itself, not the "/data" subdirectory. This is also the first
    // use of PingifyNativeInterface, so the native library loads here.
    PingifyNativeInterface.loadSettings(getFilesDir().getAbsolutePath());

    // Keep the Application level instance in a WeakReference so that
    // requestMobileHandle can reach it without leaking app context.
    appReference = new WeakReference<MainApplication>(this);
  }

  /**
   * Asks MobileController to request a cellular network. If onCreate has not yet set appReference,
   * the resulting exception is caught and logged like any other failure.
   */
  public static void requestMobileHandle()
  {
    try {
      MainApplication app = MainApplication.appReference.get();
      if (app != null) {
        Log.d("PINGIFY", "enabling mobile");
        // Ask the mobile controller service to request a
        // mobile network and report its handle.
        Intent serviceIntent = new Intent(app, MobileController.class);
        serviceIntent.setAction("enable");
        app.startService(serviceIntent);
      }
    }
    catch (Exception e)
    {
      Log.e("PINGIFY", "error requesting mobile handle", e);
    }
  }
}
