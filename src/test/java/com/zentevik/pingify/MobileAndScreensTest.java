/*
 * Robolectric tests of MainActivity's location request, of MobileController following a cellular
 * network, and of WriteSettingsRequest's two screens. Each test builds its own AppHost or
 * activity. Mobile tests send actions with startService and then AppHost.runServices so
 * onStartCommand really runs, watch the ConnectivityManager shadow's registered callbacks, and
 * read the engine's view through the mobileHandle field of
 * PingifyNativeInterface.GetCurrentNetworkInfo. Tests that turn a test on end with
 * toggleTest(false) so its background work stops.
 */
package com.zentevik.pingify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.zentevik.pingify.activities.WriteSettingsRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Set;

/** Location permission, the mobile network and the security error screen. */
@RunWith(RobolectricTestRunner.class)
public class MobileAndScreensTest {
    /**
     * Used both as the permission expected in the request and as the grant passed back.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void locationIsAskedForUntilGranted() {
        // AppHost's setup has already run MainActivity's creation, which asked for fine location
        // with request code 1.
        AppHost host = new AppHost();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity.get()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(LOCATION[0], request.requestedPermissions[0]);

        // The shadow grant comes first so that the activity, on handling the result, finds the
        // permission held, as it would on a phone.
        shadowOf(host.app).grantPermissions(LOCATION);
        host.activity.get().onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        // assertSame shows that no second request followed the grant. A fresh MainActivity, with
        // the permission now held, asks for nothing at all.
        assertSame(request, shadowOf(host.activity.get()).getLastRequestedPermission());
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    /**
     * MobileController's network requests show up here while they are active.
     */
    private Set<ConnectivityManager.NetworkCallback> networkCallbacks(AppHost host) {
        return shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
    }

    /**
     * A handle of 0 means the engine holds no cellular network.
     */
    private long mobileHandle() throws Exception {
        return new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo()).getLong("mobileHandle");
    }

    private void startMobileController(AppHost host, String action) throws Exception {
        host.app.startService(new Intent(host.app, MobileController.class).setAction(action));
        host.runServices();
    }

    /** A test asks for the cellular network; the engine gets its handle while it is up. */
    @Test
    public void theEngineFollowsTheCellularNetwork() throws Exception {
        // Turning a test on queues MobileController's start, and runServices then creates and runs
        // it.
        AppHost host = new AppHost();
        ((PingManagerModule) host.module("PingManager")).toggleTest(true);
        host.runServices();
        assertNotNull(host.services.get(MobileController.class));
        // Only one callback is expected, so the first one is the controller's.
        ConnectivityManager.NetworkCallback callback = networkCallbacks(host).iterator().next();
        Network cellular = ShadowNetwork.newInstance(42);
        callback.onAvailable(cellular);
        // The engine's handle must equal the Network's getNetworkHandle, not the 42 passed to
        // newInstance.
        assertEquals(cellular.getNetworkHandle(), mobileHandle());
        callback.onLost(cellular);
        assertEquals(0, mobileHandle());

        // The network is brought back up so that disable is seen clearing a live handle, not one
        // that is already 0.
        callback.onAvailable(cellular);
        // The instance is taken before disable so it can still be checked after the service stops.
        MobileController controller = (MobileController) host.services.get(MobileController.class).get();
        startMobileController(host, "disable");
        assertEquals(0, mobileHandle());
        // Disable both unregisters the callback and has the service stop itself.
        assertTrue(networkCallbacks(host).isEmpty());
        assertTrue(shadowOf(controller).isStoppedBySelf());
        ((PingManagerModule) host.module("PingManager")).toggleTest(false);
    }

    /** Enable twice asks once; disable (or no action) when not started stays; a forced task removal stops it quietly. */
    @Test
    public void mobileControllerEnablesOnceAndStopsOnTaskRemoval() throws Exception {
        AppHost host = new AppHost();
        // The first call creates the controller. Neither disable nor a null action on a controller
        // that never enabled makes it stop itself.
        startMobileController(host, "disable");
        startMobileController(host, null);
        MobileController controller = (MobileController) host.services.get(MobileController.class).get();
        assertFalse(shadowOf(controller).isStoppedBySelf());

        ((PingManagerModule) host.module("PingManager")).toggleTest(true);
        // toggleTest has already queued an enable, so this runServices delivers two enables, and
        // only one callback is registered.
        startMobileController(host, "enable");
        assertEquals(1, networkCallbacks(host).size());
        ConnectivityManager.NetworkCallback callback = networkCallbacks(host).iterator().next();

        // The stop after task removal happens off this thread, so the loop polls up to 100 times
        // 20 ms, about 2 s.
        controller.onTaskRemoved(new Intent(), true);
        for (int i = 0; i < 100 && !shadowOf(controller).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller).isStoppedBySelf());
        assertTrue(networkCallbacks(host).isEmpty());
        // A callback left over after removal no longer reaches the engine, so the handle stays 0.
        callback.onAvailable(ShadowNetwork.newInstance(7));
        assertEquals(0, mobileHandle());
        ((PingManagerModule) host.module("PingManager")).toggleTest(false);
    }

    /**
     * Without the security error action the screen asks for write-settings and, back with it
     * granted, enables mobile; with it, a non-cancelable dialog whose OK closes the screen.
     */
    @Test
    public void writeSettingsAndSecurityErrorScreens() {
        // MainActivity is set up only to start the app and get its context.
        Context app = Robolectric.setupActivity(MainActivity.class).getApplicationContext();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes write-settings look denied, so WriteSettingsRequest shows its prompt.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<WriteSettingsRequest> request = Robolectric.buildActivity(WriteSettingsRequest.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.SPEEDIFY_DLG_WRITESETTINGS_PERMISSION), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(request.get()).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Granting and then pausing and resuming plays the return from the settings page. The
        // screen checks again, starts the service with "enable" and finishes.
        request.pause().resume();
        assertEquals("enable", shadowOf(request.get()).getNextStartedService().getAction());
        assertTrue(request.get().isFinishing());

        // An "action" extra equal to the security error string switches the screen to the error
        // dialog.
        Intent intent = new Intent(app, WriteSettingsRequest.class)
                .putExtra("action", app.getString(R.string.BROADCAST_SHOW_SECURITY_ERROR));
        ActivityController<WriteSettingsRequest> screen = Robolectric.buildActivity(WriteSettingsRequest.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.SPEEDIFY_ERROR_VPN_SECURITY_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.SPEEDIFY_ERROR_VPN_SECURITY_TEXT), shadowOf(dialog).getMessage().toString());
        // Non-cancelable means back or an outside tap cannot dismiss it; only OK closes the
        // screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }
}
