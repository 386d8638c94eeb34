/*
 * Wraps the support library's LocalBroadcastManager in three static calls that send, register and
 * unregister. Each call fetches the manager for the given context afresh, so intents reach only
 * receivers registered in this process.
 */
package com.garbenex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts inside the app only, through the support library's LocalBroadcastManager.
 */
public class LocalBroadcastHelper {
    public static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A receiver added here hears only intents sent through send, not system broadcasts, until
     * unregister removes it.
     */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
