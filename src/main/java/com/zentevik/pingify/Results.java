/*
 * A React Native module, registered as "Results", that reads test results from the native engine.
 * getResults and loadTest return their data as events. deleteFiles and renameTest reply through
 * callbacks with the engine's integer result. loadTest reuses the "PingUpdate" event that
 * PingManagerModule sends for live stats, so one JavaScript listener receives both live and saved
 * results.
 */
package com.zentevik.pingify;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Results extends ReactContextBaseJavaModule{

  Context context;
  ReactApplicationContext rContext;

  public Results(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    rContext = reactContext;
  }

  @Override
  public String getName() {
    return "Results";
  }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void getResults(){
        WritableMap params = Arguments.createMap();
        String data = PingifyNativeInterface.GetCurrentMetaResult();
        // If the engine returns null, a null string is put into the event.
        params.putString("data", data);
        sendEvent(rContext, "MetaDataUpdate", params);
    }

    @ReactMethod
    public void loadTest(String filename){
        WritableMap params = Arguments.createMap();
        String data = PingifyNativeInterface.GetSavedResults(filename);
        params.putString("data", data);
        sendEvent(rContext, "PingUpdate", params);
    }

    @ReactMethod
     public void deleteFiles(ReadableArray filename,Callback cb) {
        // The engine receives the array as a single string from ReadableArray.toString(), not as
        // separate names.
        int data = PingifyNativeInterface.DeleteFiles(filename.toString());
        // The callback is invoked exactly once, with the engine's integer result.
        cb.invoke(data);
    }

    @ReactMethod
    public void renameTest(String currentFile, String newName,Callback cb) {
        int data = PingifyNativeInterface.RenameFile(currentFile, newName);
        cb.invoke(data);
    }


}
