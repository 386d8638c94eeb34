/*
 * Robolectric tests of a ping test driven as the front end drives it, through PingManager's
 * toggleTest, startTimer, stopTimer, getUpdatedStats and saveTest. Each test gets a fresh AppHost
 * with location granted and the Settings default host set to 127.0.0.1. Results are read three
 * ways: PingUpdate events recorded by AppHost, receivers and listeners seen through shadows, and
 * the engine's JSON from PingifyNativeInterface.GetCurrentNetworkInfo. Waits use AppHost.idleFor
 * so real threads run while the looper advances, and counts are checked with lower bounds rather
 * than exact numbers. Each test that turns a test on ends it, either with toggleTest(false) or by
 * destroying the activity.
 */
package com.zentevik.pingify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garbenex.WifiHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** A ping test as the front end drives it through PingManager. */
@RunWith(RobolectricTestRunner.class)
public class PingTestJobsTest {
    private AppHost host;
    private PingManagerModule pingManager;

    @Before
    public void setUp() {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((SettingsManagerModule) host.module("Settings")).setDefault("Host", "127.0.0.1");
        pingManager = host.module("PingManager");
    }

    /**
     * Parses the data of the newest PingUpdate event. It throws if none has been emitted yet.
     */
    private JSONObject lastStats() throws Exception {
        List<String> updates = host.events("PingUpdate");
        return new JSONObject(updates.get(updates.size() - 1));
    }

    /**
     * Counts receivers registered on the app that match a bare intent with this action.
     */
    private int receiversFor(String action) {
        return shadowOf(host.app).getReceiversForIntent(new Intent(action)).size();
    }

    private LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void startingATestRunsEveryPart() throws Exception {
        pingManager.toggleTest(true);
        // Running the queued services brings up GPSTracker and the foreground notification checked
        // below.
        host.runServices();

        assertEquals(1, receiversFor("stop-pings"));
        assertEquals(1, receiversFor(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertNotNull(host.services.get(GPSTracker.class));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Importance above NONE means the channel, named after the package, can actually show the
        // notification.
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertEquals(R.drawable.pingify_notifications, notification.getSmallIcon().getResId());
        assertEquals("Pingify", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getPackageName(), notification.getChannelId());
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // After 2.5 s there must be at least two updates, and the last "sent" must exceed the
        // first, which shows pings keep being sent.
        host.idleFor(2500);
        List<String> updates = host.events("PingUpdate");
        assertTrue(updates.size() >= 2);
        JSONObject stats = lastStats();
        assertEquals("127.0.0.1", stats.getString("host"));
        assertTrue(stats.getInt("received") >= 2);
        assertTrue(stats.getInt("sent") > new JSONObject(updates.get(0)).getInt("sent"));
        pingManager.toggleTest(false);
    }

    @Test
    public void stoppingATestStopsEveryPart() throws Exception {
        pingManager.toggleTest(true);
        host.runServices();
        host.idleFor(1200);
        pingManager.toggleTest(false);
        // A second runServices delivers the stop requests, so GPSTracker is destroyed and dropped
        // from services.
        host.runServices();

        assertEquals(0, receiversFor("stop-pings"));
        assertEquals(0, receiversFor(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(0, receiversFor(WifiManager.RSSI_CHANGED_ACTION));
        assertNull(host.services.get(GPSTracker.class));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Once stopped, 2.2 s later there are no new events and the engine's "sent" still equals
        // the last reported value.
        int events = host.events("PingUpdate").size();
        int sent = lastStats().getInt("sent");
        host.idleFor(2200);
        assertEquals(events, host.events("PingUpdate").size());
        assertEquals(sent, new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo()).getInt("sent"));
    }

    @Test
    public void statsComeOnlyDuringATestOrWhenAsked() throws Exception {
        // The timer alone, with no test running, emits nothing.
        pingManager.startTimer();
        host.idleFor(1200);
        assertTrue(host.events("PingUpdate").isEmpty());

        pingManager.toggleTest(true);
        host.idleFor(1200);
        pingManager.stopTimer();
        // The 100 ms let an update already in flight land before the count is taken.
        host.idleFor(100);
        int events = host.events("PingUpdate").size();
        assertTrue(events >= 1);
        host.idleFor(1500);
        assertEquals(events, host.events("PingUpdate").size());
        // Asking for stats emits exactly one event right away, with no idle needed, even while the
        // timer is off.
        pingManager.getUpdatedStats();
        assertEquals(events + 1, host.events("PingUpdate").size());
        pingManager.toggleTest(false);
    }

    @Test
    public void locationFixesReachTheEngineInOrder() throws Exception {
        pingManager.toggleTest(true);
        host.runServices();
        // Two fixes 1 s apart on the looper clock. The engine must end up with the later one:
        // 51.5, -0.12.
        for (double[] fix : new double[][] {{48.85, 2.35}, {51.5, -0.12}}) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            // The fix gets the current elapsed time so it counts as a fresh fix.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager()).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        host.idleFor(1200);
        JSONObject stats = new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo());
        assertEquals(51.5, stats.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, stats.getDouble("longitude"), 1e-9);
        pingManager.toggleTest(false);
    }

    @Test
    public void networkChangesReachTheEngine() throws Exception {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        pingManager.toggleTest(true);
        // The Wi-Fi info is set before the broadcast, so the monitor reads "home" and its BSSID
        // when the broadcast arrives.
        setWifi("home", "00:11:22:33:44:55", SupplicantState.COMPLETED);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        host.idleFor(500);
        JSONObject stats = new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo());
        assertEquals("home", stats.getString("ssid"));
        assertEquals("00:11:22:33:44:55", stats.getString("bssid"));
        assertEquals("Carrier One", stats.getString("carrier"));
        int changes = stats.getInt("networkChanges");
        assertTrue(changes >= 1);

        // A data connection change reported through the phone-state listener must also count as a
        // network change.
        shadowOf(telephony).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
        host.idleFor(500);
        assertTrue(new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo()).getInt("networkChanges") > changes);
        pingManager.toggleTest(false);
    }

    @Test
    public void closingTheAppStopsTheTestAndForgetsItsName() throws Exception {
        pingManager.toggleTest(true);
        host.idleFor(1200);
        pingManager.saveTest("mine");
        File saved = new File(PingifyNativeInterface.GetFilePath("mine"));
        assertTrue(saved.exists());

        // Destroying the activity must remove the ping receiver, delete the saved file and freeze
        // "sent".
        host.activity.pause().stop().destroy();
        host.idleFor(1000);
        assertEquals(0, receiversFor("stop-pings"));
        assertFalse(saved.exists());
        int sent = new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo()).getInt("sent");
        host.idleFor(1500);
        assertEquals(sent, new JSONObject(PingifyNativeInterface.GetCurrentNetworkInfo()).getInt("sent"));
    }

    /** The device reports a connection with the SSID quoted, as phones do. */
    private void setWifi(String ssid, String bssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        // Installed as the WifiManager's current connection, so every later reader sees it.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** WifiHelper reports only a completed connection, strips quotes and empties "<unknown ssid>". */
    @Test
    public void wifiHelperFollowsItsSsidRules() {
        // Three cases: completed with "home" gives "home"; completed with an empty SSID gives "";
        // associating gives empty SSID and BSSID.
        setWifi("home", "aa:bb", SupplicantState.COMPLETED);
        assertEquals("home", WifiHelper.getWifiInfo(host.app).ssid);
        setWifi("", "aa:bb", SupplicantState.COMPLETED);
        assertEquals("", WifiHelper.getWifiInfo(host.app).ssid);
        setWifi("home", "aa:bb", SupplicantState.ASSOCIATING);
        WifiHelper.WifiInfo none = WifiHelper.getWifiInfo(host.app);
        assertEquals("", none.ssid);
        assertEquals("", none.bssid);
    }

    /**
     * The monitor registers its phone-state listener after StartMonitor returns, so this polls up
     * to 100 times 20 ms, about 2 s, before asserting data-connection events are heard.
     */
    private void awaitCellularListener(TelephonyManager telephony) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(telephony).getEventFlags() == PhoneStateListener.LISTEN_NONE; i++) {
            Thread.sleep(20);
        }
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, shadowOf(telephony).getEventFlags());
    }

    /** Starting or stopping the monitor twice registers or removes its receivers once; a restart listens again. */
    @Test
    public void wifiMonitorStartAndStopAreIdempotent() throws Exception {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        WifiMonitor monitor = new WifiMonitor(host.app);
        // The second StartMonitor must not add receivers: each count stays 1.
        monitor.StartMonitor();
        monitor.StartMonitor();
        assertEquals(1, receiversFor(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(1, receiversFor(WifiManager.RSSI_CHANGED_ACTION));
        awaitCellularListener(telephony);
        // The second StopMonitor must not fail, and it leaves no receivers and LISTEN_NONE.
        monitor.StopMonitor();
        monitor.StopMonitor();
        assertEquals(0, receiversFor(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());

        monitor.StartMonitor();
        awaitCellularListener(telephony);
        monitor.StopMonitor();
    }
}
