/*
 * Test host that stands in for Android and React Native: it sets up MainActivity, takes the
 * MainApplication that Android created for it, and makes a React context resumed on that activity.
 * The context's JS side is replaced by one emitter that records each event under a lock and then
 * passes it to the onEvent hook. Native modules come from the app's own ReactNativeHost packages
 * and are kept by name. Tests then call module, events, runServices and idleFor in any order after
 * construction. runServices needs something to have queued a service start or stop first, and
 * idleFor lets both the main looper and real background threads move on.
 */
package com.zentevik.pingify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Plays the parts that Android and React Native play on a phone: builds MainActivity (Android
 * creates MainApplication first), makes the React context from the app's own ReactNativeHost,
 * keeps the native modules by name, records the events they emit and runs the services they start.
 */
public class AppHost {
    public final MainApplication app;
    public final ActivityController<MainActivity> activity;
    public final ReactApplicationContext reactContext;
    /**
     * Insertion order follows the packages and their module lists. A later module with the same
     * name replaces the earlier one but keeps the first one's position.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Each entry is {name, data} in emit order. Reads and writes lock on the list because emitters
     * may run off the test thread.
     */
    public final List<Object[]> events = new ArrayList<>();
    /**
     * Keyed by service class, so repeated starts of one service reuse its controller until a stop
     * destroys it.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Runs after the event is recorded; tests such as PingifyStart swap in a printer.
     */
    public BiConsumer<String, Object> onEvent = (name, data) -> { };
    /**
     * Grows by one with each start command delivered, so start ids are 1, 2, 3, … across every
     * runServices call.
     */
    private int startId;

    public AppHost() {
        // setup() drives create, start and resume, so MainActivity's startup work, such as its
        // permission request, has already run here.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        reactContext = new ReactApplicationContext(app);
        // Resuming the context gives modules a current activity to work with.
        reactContext.onHostResume(activity.get());
        final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            synchronized (events) {
                events.add(new Object[] {name, data});
            }
            onEvent.accept(name, data);
        };
        // Each getJSModule call returns the emitter cast to the requested type, so
        // DeviceEventManagerModule.RCTDeviceEventEmitter emits land in events. Asking for any
        // other JS module type fails with ClassCastException.
        reactContext.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(emitter);
            }
        });
        // Modules are built against this host's context rather than the one the app's own instance
        // manager would create.
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Returns null for an unknown name. A wrong T fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) modules.get(name);
    }

    /** The "data" of each event of that name so far, in order. */
    public List<String> events(String name) {
        // Expects each event's payload to be a ReadableMap with a "data" string. Copying under the
        // lock gives the caller a list that later emits do not change.
        List<String> data = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    data.add(((ReadableMap) event[1]).getString("data"));
                }
            }
        }
        return data;
    }

    /** Runs the services the app started, as Android would, and destroys those it stopped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runServices() throws ClassNotFoundException {
        // Starts are drained before stops, so a service started and stopped since the last call is
        // created, gets its command, and is then destroyed. A stop for a class that was never run
        // is ignored.
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // For example, three starts of one service across calls give one create and start ids
            // 1, 2 and 3.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller =
                    services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Waits ms while the main looper runs, its clock going on with the real one. */
    public void idleFor(long ms) throws InterruptedException {
        // Runs in 20 ms slices: each slice advances the main looper's clock 20 ms and then sleeps
        // 20 ms of real time so other threads keep pace. The do-while means idleFor(0) still runs
        // one slice, and idleFor(2500) runs about 125.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
