/* Stand-in for Crashlytics (stubs/): the crash-reporting service is not served; lines go to android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
