/*
 * Receiver base that queues every broadcast onto this package's four-thread PooledExecutor and
 * returns at once; subclasses put their work in receive, which runs on a pool thread.
 */
package com.garbenex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PooledBroadcastReceiver extends BroadcastReceiver {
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
