/*
 * Hosts the React Native UI and asks for fine location permission when it is created.
 * EasyPermissions receives the permission result. Its @AfterPermissionGranted hook runs
 * requestLocationPermission again once request 1 is granted, and hasPermissions is then true, so
 * nothing more is requested. When the activity is destroyed, it broadcasts "stop-pings" so that a
 * running test ends.
 */
package com.zentevik.pingify;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.garbenex.util.LocalBroadcastHelper;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends ReactActivity {
 private final int REQUEST_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which triggers the @AfterPermissionGranted method
        // for request code 1.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    public void requestLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "Please grant the location permission", REQUEST_LOCATION_PERMISSION, perms);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The action must match the filter registered in PingManagerModule.startPings, whose
        // receiver stops the test.
        Intent intent = new Intent("stop-pings");
        LocalBroadcastHelper.send(getApplicationContext(), intent);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // This name must match the component that the JavaScript bundle registers, or nothing
        // renders.
        return "GarbeNex";
    }
}
