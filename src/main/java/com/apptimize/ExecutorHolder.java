/*
 * Holds process-wide executors that are created when the class loads: a single-thread scheduled
 * executor, a single-thread executor, and a ThreadPoolExecutor obtained through
 * Dispatcher.supplySafely from a new ThreadPoolProvider, with this class's tag passed along.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHolder {
    static public final String tag = ExecutorHolder.class.getSimpleName();

    static public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    static public final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    static public final ThreadPoolExecutor threadPool =
            Dispatcher.supplySafely(tag, null, new ThreadPoolProvider());
}
