/*
 * Checks the Settings module under Robolectric. Settings written through it must come back through
 * PingManager's loadSettings, including after the application's onCreate runs again.
 * contactSupport must zip the data folder and hand the zip to an email chooser. openURL must start
 * a view intent. Outcomes are read from the SettingsUpdate events AppHost records, from the zip
 * under files/logs, and from the activities Robolectric's shadow application records as started.
 */
package com.zentevik.pingify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garbenex.util.LocalBroadcastHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The Settings module. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private AppHost host;
    private SettingsManagerModule settings;
    private PingManagerModule pingManager;

    @Before
    public void setUp() {
        host = new AppHost();
        settings = host.module("Settings");
        pingManager = host.module("PingManager");
    }

    /**
     * Asks for the settings and parses the last SettingsUpdate payload. Fails if no such event was
     * sent.
     */
    private JSONObject loadedSettings() throws Exception {
        pingManager.loadSettings();
        List<String> updates = host.events("SettingsUpdate");
        return new JSONObject(updates.get(updates.size() - 1));
    }

    /** Host and Mode reach the engine, other keys do nothing, and both are found after a restart. */
    @Test
    public void settingsAreKeptAndFoundAgainAfterARestart() throws Exception {
        settings.setDefault("Host", "127.0.0.1");
        settings.setDefault("Mode", "continuous");
        // Colour is not one of the keys that are kept.
        settings.setDefault("Colour", "blue");
        JSONObject loaded = loadedSettings();
        assertEquals("127.0.0.1", loaded.getString("Host"));
        assertEquals("continuous", loaded.getString("Mode"));
        // Only two keys are expected back, which shows that Colour was dropped.
        assertEquals(2, loaded.length());

        // Runs the application's start again on the same files folder. The values must then be
        // read back from what was saved, not from memory.
        host.app.onCreate();
        loaded = loadedSettings();
        assertEquals("127.0.0.1", loaded.getString("Host"));
        assertEquals("continuous", loaded.getString("Mode"));
    }

    /** Support logs, with the rule they rest on: only the five newest javalog files go into the zip. */
    @Test
    public void contactSupportZipsTheDataFolderIntoAnEmail() throws Exception {
        File data = new File(host.app.getFilesDir(), "data");
        // One results line with a latency of 2 and an empty network column.
        Files.write(new File(data, "results.tsv").toPath(), "1\t2\t\t0\t0\n".getBytes());
        for (int i = 0; i < 7; i++) {
            File log = new File(data, "javalog" + i + ".txt");
            Files.write(log.toPath(), "log".getBytes());
            // Modification times one second apart set the age order explicitly: javalog0 is oldest
            // and javalog6 is newest. The five newest are therefore javalog2 to javalog6.
            log.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        // Counted down when the local "loggen-complete" broadcast arrives, which marks the zip as
        // finished.
        CountDownLatch complete = new CountDownLatch(1);
        LocalBroadcastHelper.register(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.countDown();
            }
        }, new IntentFilter("loggen-complete"));

        settings.contactSupport();
        // Idles in 20 ms steps for at most 250 steps, 5000 ms in all, and stops early once the
        // broadcast has come.
        for (int i = 0; i < 250 && complete.getCount() > 0; i++) {
            host.idleFor(20);
        }
        // Fails if the broadcast did not arrive within that bound.
        assertEquals(0, complete.getCount());

        File zip = new File(host.app.getFilesDir(), "logs/Pingify.zip");
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
            // OS.txt is expected to open with the platform line.
            assertTrue(new String(zipFile.getInputStream(zipFile.getEntry("OS.txt")).readAllBytes()).startsWith("OS : Android\n"));
        }
        // javalog2 and javalog6 are the oldest and newest of the five kept logs, so both ends of
        // the range are checked.
        assertTrue(names.containsAll(List.of("results.tsv", "OS.txt", "crashes.txt", "javalog2.txt", "javalog6.txt")));
        // javalog1 is the newest of the two dropped logs, so it is the first one that must be left
        // out.
        assertFalse(names.contains("javalog1.txt"));

        // The started activity is the chooser; its EXTRA_INTENT holds the send intent that carries
        // the email fields.
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zentevik.pingify.logfileprovider", uri.getAuthority());
        // The attachment URI must point at the zip through the log file provider.
        assertTrue(uri.getPath().endsWith("/Pingify.zip"));
    }

    @Test
    public void openURLStartsAViewInANewTask() {
        settings.openURL("https://example.com/help");
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());
        // Android requires this flag when an activity is started from a context that is not an
        // activity, so the test checks that it is set.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
