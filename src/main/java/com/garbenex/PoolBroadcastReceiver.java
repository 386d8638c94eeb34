/*
 * Receiver base whose onReceive queues each broadcast on the shared four-thread PooledExecutor, so
 * a subclass's receive runs on a pool thread, not the main thread.
 */
package com.garbenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PoolBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PooledExecutor.execute(new Runnable() {
            @Override
            public void run() {
                receive(context, intent);
            }
        });
    }

    public abstract void receive(Context context, Intent intent);
}
