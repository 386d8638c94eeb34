/*
 * Holds one static pool of four threads for this package; runnables beyond four queue until a
 * thread frees up.
 */
package com.garbenex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PooledExecutor {
    private static ExecutorService threadPool = Executors.newFixedThreadPool(4);

    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
