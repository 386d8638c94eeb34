/*
 * Stand-in (stubs/, a Robolectric shadow) for the native "pingify" engine that
 * PingifyNativeInterface binds: no build of that library is to be had. It does the engine's work in
 * Java: a test pings the Host setting about once a second and appends one TSV line per ping
 * (time, latency in ms or empty when lost, Wi-Fi SSID or carrier, latitude, longitude) to its file
 * in files/data; it keeps the settings in files/settings.json and gives its figures as JSON.
 */
package com.zentevik.pingify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(PingifyNativeInterface.class)
public class ShadowPingifyNativeInterface {
    private static final String DEFAULT_HOST = "localhost";
    private static final int PING_TIMEOUT_MS = 1000;

    private static File dir;
    private static String host = DEFAULT_HOST;
    private static String mode = "";
    private static volatile Thread worker;
    private static File current;
    private static String autoName;
    private static volatile String ssid = "", bssid = "", carrier = "";
    private static volatile double latitude, longitude;
    private static volatile long mobileHandle;
    private static volatile int networkChanges;

    /** Replaces System.loadLibrary("pingify"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        terminatePingify();
        dir = null;
        host = DEFAULT_HOST;
        mode = "";
        current = null;
        autoName = null;
        ssid = bssid = carrier = "";
        latitude = longitude = 0;
        mobileHandle = 0;
        networkChanges = 0;
    }

    @Implementation
    protected static void loadSettings(String dataPath) {
        dir = new File(dataPath);
        host = DEFAULT_HOST;
        mode = "";
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(settingsFile().toPath())));
            host = saved.optString("Host", host);
            mode = saved.optString("Mode", mode);
        } catch (IOException | JSONException e) {
            // no saved settings yet
        }
    }

    @Implementation
    protected static String GetCurrentSettings() {
        return settings().toString();
    }

    @Implementation
    protected static void setCustomPingIP(String ip) {
        host = ip;
        saveSettings();
    }

    @Implementation
    protected static void setTestMode(String testMode) {
        mode = testMode;
        saveSettings();
    }

    private static JSONObject settings() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("Host", host);
        s.put("Mode", mode);
        return new JSONObject(s);
    }

    private static void saveSettings() {
        try {
            Files.write(settingsFile().toPath(), settings().toString().getBytes());
        } catch (IOException e) {
            System.out.println("pingify engine: could not save settings " + e);
        }
    }

    private static File settingsFile() {
        return new File(dir, "settings.json");
    }

    private static File testFile(String name) {
        return new File(dir, "data/" + name + ".tsv");
    }

    /** Starts a test in a new file; a test already running goes on. */
    @Implementation
    protected static synchronized void runPingify(int version) {
        if (worker != null) {
            return;
        }
        testFile("").getParentFile().mkdirs();
        String base = "test-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        autoName = base;
        for (int i = 2; testFile(autoName).exists(); i++) {
            autoName = base + "-" + i;
        }
        current = testFile(autoName);
        networkChanges = 0;
        final String target = host;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                pingLoop(target);
            }
        }, "pingify-engine");
        worker.start();
        MainApplication.requestMobileHandle();
    }

    private static void pingLoop(String target) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long start = System.nanoTime();
                String latency = "";
                try {
                    if (InetAddress.getByName(target).isReachable(PING_TIMEOUT_MS)) {
                        latency = String.format(Locale.US, "%.3f", (System.nanoTime() - start) / 1e6);
                    }
                } catch (IOException e) {
                    // an unknown or unreachable host counts as lost
                }
                append(System.currentTimeMillis() + "\t" + latency + "\t" + (ssid.isEmpty() ? carrier : ssid)
                        + "\t" + latitude + "\t" + longitude + "\n");
                Thread.sleep(Math.max(0, 1000 - (System.nanoTime() - start) / 1000000));
            }
        } catch (InterruptedException e) {
            // terminated
        }
    }

    private static synchronized void append(String line) {
        try (Writer out = new FileWriter(current, true)) {
            out.write(line);
        } catch (IOException e) {
            System.out.println("pingify engine: could not write " + current + " " + e);
        }
    }

    /** Stops the worker; its file stays the current test. */
    @Implementation
    protected static void terminatePingify() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
            try {
                running.join(PING_TIMEOUT_MS * 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected static synchronized String GetCurrentNetworkInfo() {
        if (current == null) {
            return null;
        }
        Map<String, Object> info = figures(current);
        info.put("host", host);
        info.put("mode", mode);
        info.put("ssid", ssid);
        info.put("bssid", bssid);
        info.put("carrier", carrier);
        info.put("latitude", latitude);
        info.put("longitude", longitude);
        info.put("mobileHandle", mobileHandle);
        info.put("networkChanges", networkChanges);
        return new JSONObject(info).toString();
    }

    @Implementation
    protected static synchronized String GetSavedResults(String filename) {
        File file = testFile(filename);
        return file.exists() ? new JSONObject(figures(file)).toString() : null;
    }

    /** The figures of a test file: the last line gives network and position. */
    private static Map<String, Object> figures(File file) {
        List<String> lines = new ArrayList<>();
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            // a deleted file has no samples
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", file.getName().replaceFirst("\\.tsv$", ""));
        int received = 0;
        double sum = 0, min = Double.NaN, max = Double.NaN;
        String[] last = null;
        for (String line : lines) {
            last = line.split("\t", -1);
            if (!last[1].isEmpty()) {
                double ms = Double.parseDouble(last[1]);
                received++;
                sum += ms;
                min = received == 1 ? ms : Math.min(min, ms);
                max = received == 1 ? ms : Math.max(max, ms);
            }
        }
        f.put("sent", lines.size());
        f.put("received", received);
        f.put("loss", lines.isEmpty() ? 0 : 100.0 * (lines.size() - received) / lines.size());
        f.put("last", last == null || last[1].isEmpty() ? null : Double.parseDouble(last[1]));
        f.put("min", received == 0 ? null : min);
        f.put("average", received == 0 ? null : sum / received);
        f.put("max", received == 0 ? null : max);
        if (last != null) {
            f.put("network", last[2]);
            f.put("latitude", Double.parseDouble(last[3]));
            f.put("longitude", Double.parseDouble(last[4]));
        }
        return f;
    }

    /** The saved tests, each with name, samples, loss and average latency. */
    @Implementation
    protected static synchronized String GetCurrentMetaResult() {
        File[] files = testFile("").getParentFile().listFiles((d, n) -> n.endsWith(".tsv"));
        List<String> names = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName());
        }
        Collections.sort(names);
        JSONArray list = new JSONArray();
        for (String name : names) {
            Map<String, Object> f = figures(new File(testFile("").getParentFile(), name));
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("name", f.get("name"));
            meta.put("samples", f.get("sent"));
            meta.put("loss", f.get("loss"));
            meta.put("average", f.get("average"));
            list.put(new JSONObject(meta));
        }
        return list.toString();
    }

    /** Deletes the tests named in a JSON array and returns how many went. */
    @Implementation
    protected static synchronized int DeleteFiles(String filename) {
        int deleted = 0;
        try {
            JSONArray names = new JSONArray(filename);
            for (int i = 0; i < names.length(); i++) {
                if (testFile(names.getString(i)).delete()) {
                    deleted++;
                }
            }
        } catch (JSONException e) {
            System.out.println("pingify engine: not a list of names " + filename);
        }
        return deleted;
    }

    /** 1 when renamed; 0 when the source is missing or the new name is taken. */
    @Implementation
    protected static synchronized int RenameFile(String filename, String updated) {
        File from = testFile(filename);
        File to = testFile(updated);
        if (!from.exists() || to.exists() || !from.renameTo(to)) {
            return 0;
        }
        if (from.equals(current)) {
            current = to;
        }
        return 1;
    }

    @Implementation
    protected static synchronized void DeleteCurrentFile() {
        if (current != null) {
            current.delete();
        }
    }

    /** The current test's file takes that name; "" gives it back its own name. */
    @Implementation
    protected static synchronized void SetCustomFilename(String filename) {
        if (current == null) {
            return;
        }
        File target = testFile(filename.isEmpty() ? autoName : filename);
        if (!current.exists() || current.renameTo(target)) {
            current = target;
        }
    }

    @Implementation
    protected static String GetFilePath(String filename) {
        return testFile(filename).getAbsolutePath();
    }

    @Implementation
    protected static void SignalUpdateWiFi(String wifiInfo) {
        try {
            JSONObject wifi = new JSONObject(wifiInfo);
            ssid = wifi.optString("ssid");
            bssid = wifi.optString("bssid");
        } catch (JSONException e) {
            System.out.println("pingify engine: bad Wi-Fi info " + wifiInfo);
        }
    }

    @Implementation
    protected static void SignalUpdateCellularNetwork(String cellularInfo) {
        try {
            carrier = new JSONObject(cellularInfo).optString("carrierName");
        } catch (JSONException e) {
            System.out.println("pingify engine: bad cellular info " + cellularInfo);
        }
    }

    @Implementation
    protected static void SignalUpdateLocation(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    @Implementation
    protected static synchronized void SignalNetworkChanged() {
        networkChanges++;
    }

    @Implementation
    protected static void setMobileHandle(long handle) {
        mobileHandle = handle;
    }
}
