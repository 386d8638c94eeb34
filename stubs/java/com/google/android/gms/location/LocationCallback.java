/* Stand-in for Google Play services location (stubs/): the real client needs the Play services app. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
