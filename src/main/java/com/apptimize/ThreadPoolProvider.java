/*
 * Builds a fixed-size pool with one thread more than the processor count, over an unbounded queue.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolProvider extends SafeSupplier<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {

        int processors = Runtime.getRuntime().availableProcessors();

        // Core and maximum sizes are equal and the queue is unbounded, so surplus tasks wait
        // instead of adding threads; a 4-processor device gets 5 threads.
        final ThreadPoolExecutor exec = new ThreadPoolExecutor(
          processors + 1,
          processors + 1,
          60,
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>()
        );

        // Every thread is a core thread, so the 60-second keep-alive only matters once core-thread
        // timeout is enabled, and that is requested only above FROYO.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ExecutorCompat.allowCoreThreadTimeOut(exec, true);
        }

        return exec;
    }
}
