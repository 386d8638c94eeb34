/*
 * Starts the app through AppHost and checks what startup leaves behind: a "data" folder, the
 * static app reference, the three module names in order and the main component name.
 */
package com.zentevik.pingify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Android starts the app; its ReactNativeHost gives the three modules through CustomPingManager. */
    @Test
    public void appStartsAndRegistersItsModules() {
        AppHost host = new AppHost();
        assertTrue(new File(host.app.getFilesDir(), "data").isDirectory());
        assertEquals(host.app, MainApplication.appReference.get());
        // Comparing lists rather than sets also checks the order CustomPingManager gives.
        assertEquals(Arrays.asList("PingManager", "Settings", "Results"), Arrays.asList(host.modules.keySet().toArray()));
        assertEquals("GarbeNex", host.activity.get().getMainComponentName());
    }
}
