/*
 * Checks, under Robolectric, the saved-test jobs the front end drives: recording a test and then
 * saving or discarding it through PingManager, and listing, loading, renaming, deleting and
 * exporting saved tests through Results. setUp builds a fresh AppHost before each test, so no
 * state carries over between them. Outcomes are read from three places: files under the app's
 * files folder, the JSON payloads of named events the host records, and the values the modules
 * pass to callbacks. savedTest writes fixture files in the saved-test line format, so Results can
 * be checked against numbers worked out by hand.
 */
package com.zentevik.pingify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Saved tests as the front end handles them through PingManager and Results. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    private AppHost host;
    private PingManagerModule pingManager;
    private Results results;
    /**
     * Collects the first argument of each callback in call order, so one list assertion checks
     * several replies at once.
     */
    private final List<Object> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        pingManager = host.module("PingManager");
        results = host.module("Results");
    }

    /** A saved test as the engine keeps it: time, latency (empty when lost), network, latitude, longitude. */
    private File savedTest(String name, String... latencies) throws Exception {
        // The data folder must already exist, because Files.write creates the file but not its
        // parent folders.
        File file = new File(host.app.getFilesDir(), "data/" + name + ".tsv");
        StringBuilder lines = new StringBuilder();
        for (String latency : latencies) {
            // Every line gets the same timestamp, network and position. An empty latency leaves
            // two tabs in a row, which marks that ping as lost.
            lines.append("1700000000000\t").append(latency).append("\thome\t1.5\t2.5\n");
        }
        Files.write(file.toPath(), lines.toString().getBytes());
        return file;
    }

    private String last(List<String> data) {
        // Throws on an empty list, so each caller expects at least one event of that name to have
        // been sent.
        return data.get(data.size() - 1);
    }

    @Test
    public void aTestIsSavedUnderANameOrDiscarded() throws Exception {
        ((SettingsManagerModule) host.module("Settings")).setDefault("Host", "127.0.0.1");
        pingManager.toggleTest(true);
        // The first saved line must carry a latency, so the test relies on at least one loopback
        // ping being answered and written within this span.
        host.idleFor(1200);
        pingManager.toggleTest(false);
        pingManager.saveTest("lunch");
        // The file is looked up under the new name, so saving is expected to rename the current
        // test's file rather than copy it.
        File saved = new File(PingifyNativeInterface.GetFilePath("lunch"));
        assertTrue(Files.readAllLines(saved.toPath()).get(0).matches("\\d+\t[0-9.]+\t.*"));

        // Discarding must follow the file to its saved name; the file is expected to be gone.
        pingManager.deleteCurrentTest();
        assertFalse(saved.exists());
    }

    @Test
    public void savedTestsAreListedLoadedRenamedAndDeleted() throws Exception {
        savedTest("a", "10", "", "30");
        savedTest("b", "5");
        results.getResults();
        JSONArray list = new JSONArray(last(host.events("MetaDataUpdate")));
        assertEquals(2, list.length());
        JSONObject a = list.getJSONObject(0);
        assertEquals("a", a.getString("name"));
        // A lost sample still counts toward samples: all three lines count, so the value is 3.
        assertEquals(3, a.getInt("samples"));
        // The lost middle sample is left out of the average: (10 + 30) / 2 = 20.
        assertEquals(20.0, a.getDouble("average"), 1e-9);

        // PingUpdate reports the loaded test's figures: sent counts every line (3), received only
        // those with a latency (2), and max is 30.
        results.loadTest("a");
        JSONObject loaded = new JSONObject(last(host.events("PingUpdate")));
        assertEquals(3, loaded.getInt("sent"));
        assertEquals(2, loaded.getInt("received"));
        assertEquals(30.0, loaded.getDouble("max"), 1e-9);

        // A successful rename answers 1. Test "a" becomes "c", so the delete on the next line
        // finds both "b" and "c".
        results.renameTest("a", "c", args -> callbacks.add(args[0]));
        results.deleteFiles(new JavaOnlyArray("[\"b\",\"c\"]"), args -> callbacks.add(args[0]));
        // The delete answers with how many files went, here 2.
        assertEquals(List.of(1, 2), callbacks);
        results.getResults();
        // With both tests gone, the list is an empty JSON array.
        assertEquals("[]", last(host.events("MetaDataUpdate")));
    }

    /** A missing name, a taken name and an unknown name each answer as the front end expects. */
    @Test
    public void missingAndTakenNamesAreRefused() throws Exception {
        savedTest("a", "10");
        savedTest("b", "10");
        results.loadTest("missing");
        // A missing test is expected to send a PingUpdate whose payload is null.
        assertNull(last(host.events("PingUpdate")));
        results.renameTest("a", "b", args -> callbacks.add(args[0]));
        results.renameTest("missing", "d", args -> callbacks.add(args[0]));
        results.deleteFiles(new JavaOnlyArray("[\"nope\"]"), args -> callbacks.add(args[0]));
        // Each call answers 0: the target "b" is taken, the source "missing" does not exist, and
        // "nope" matches no file.
        assertEquals(List.of(0, 0, 0), callbacks);
        // The refused rename must leave the source file in place.
        assertTrue(new File(PingifyNativeInterface.GetFilePath("a")).exists());
    }

    @Test
    public void exportingATestSharesItsContentUri() throws Exception {
        savedTest("a", "10", "12");
        // Exporting opens a chooser that wraps a send intent, with the test file attached as a
        // content URI.
        pingManager.getFilePath("a");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zentevik.pingify.com.zentevik.pingify.logfileprovider", uri.getAuthority());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver must give back exactly the two lines written by
            // savedTest.
            assertEquals(2, new String(in.readAllBytes()).split("\n").length);
        }

        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the location permission request of MainActivity's start
        }
        // After this, getCurrentActivity gives null, and exporting is then expected to start no
        // activity.
        host.reactContext.onHostResume(null);
        pingManager.getFilePath("a");
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
