/*
 * Stand-in (stubs/, a Robolectric shadow) for SoLoader.init: the real one throws under Robolectric
 * (no nativeLibraryDir), and there are no React Native native libraries to load here.
 */
package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }
}
