/* Stand-in for React Native core (stubs/): no served build runs on a desktop JVM. */
package com.facebook.react;

import android.app.Activity;

/** The activity that hosts the JS component named by getMainComponentName. */
public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();
}
