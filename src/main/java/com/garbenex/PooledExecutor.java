/*
 * Holds one static fixed pool of four threads; execute queues each runnable, and extra tasks wait
 * for a free thread.
 */
package com.garbenex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PooledExecutor {
    private static ExecutorService threadPool = Executors.newFixedThreadPool(4);

    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
