/*
 * Plays a script of front-end calls against the app under Robolectric and prints what comes back.
 * run first makes AppHost print every event, then grants location and answers MainActivity's
 * request. It then reads the script line by line: wait lines idle, location lines feed a GPS fix,
 * and any other line goes to call, which finds the @ReactMethod by reflection. After each line it
 * runs the services that were started and prints the activities that were started. At the end it
 * closes the activity so the test stops.
 */
package com.zentevik.pingify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The start: runs the app under Robolectric as a phone does and plays the React Native front end's
 * part from a file of calls (-Dcalls=FILE), one a line: "Module.method [JSON args]", "wait MS",
 * "location LAT LON", "#" for a comment. It prints each event, callback and started activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PingifyStart {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.onEvent = (name, data) -> System.out.println("event " + name + " " + data);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(host.app).grantPermissions(location);
        // A user taps Allow on MainActivity's location request, which then leaves the screen.
        host.activity.get().onRequestPermissionsResult(1, location, new int[] {PackageManager.PERMISSION_GRANTED});
        // Drops the activity started in reply to the grant, so it is not printed as output of the
        // first script line.
        shadowOf(host.app).getNextStartedActivity();

        // Without -Dcalls the script is examples/calls.txt.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 2 keeps the JSON whole. For example, "PingManager.toggleTest [true]"
            // gives "PingManager.toggleTest" and "[true]".
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("wait")) {
                host.idleFor(Long.parseLong(words[1]));
            } else if (words[0].equals("location")) {
                String[] latLon = words[1].split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLon[0]));
                fix.setLongitude(Double.parseDouble(latLon[1]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                // idleFor(0) still runs one 20 ms slice, enough to deliver the fix.
                host.idleFor(0);
            } else {
                call(host, words[0], new JSONArray(words.length > 1 ? words[1] : "[]"));
            }
            // Services run before activities are collected, so activities those services start are
            // printed too.
            host.runServices();
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                started.add(intent);
            }
            Collections.reverse(started);
            for (Intent intent : started) {
                System.out.println("activity " + describe(intent));
            }
        }
        // Closing the activity stops the test as it would on a phone, and the 500 ms let that
        // finish.
        host.activity.pause().stop().destroy();
        host.idleFor(500);
    }

    /** Calls Module.method, a @ReactMethod, with the JSON args; a Callback parameter prints its call. */
    private static void call(AppHost host, String target, JSONArray args) throws Exception {
        // "PingManager.toggleTest" splits into the module "PingManager" and the method
        // "toggleTest". A target with no dot fails at names[1].
        String[] names = target.split("\\.");
        NativeModule module = host.module(names[0]);
        // The first public method with this name and @ReactMethod is used. Its parameter count is
        // not compared with the arguments.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(names[1]) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // JSON args line up with parameter positions, Callback slots included. So (String,
            // Callback) takes ["x"], and a missing value throws JSONException.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = (Callback) result -> System.out.println("callback " + Arrays.toString(result));
                } else if (args.get(i) instanceof JSONArray) {
                    // A nested JSON array becomes a JavaOnlyArray built from its JSON text.
                    values[i] = new JavaOnlyArray(args.get(i).toString());
                } else {
                    // Other values go in as org.json gives them. A type that does not fit the
                    // parameter makes invoke throw IllegalArgumentException.
                    values[i] = args.get(i);
                }
            }
            method.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + target);
    }

    private static String describe(Intent intent) {
        // A missing action prints as "null". An intent with action "enable" and nothing else
        // prints as "enable".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            // A nested intent is described recursively inside brackets, and object arrays print
            // their elements.
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }
}
