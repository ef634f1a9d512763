/*
 * Forwards to ThreadPoolExecutor.allowCoreThreadTimeOut; true lets idle core threads end after the
 * keep-alive time.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ExecutorCompat {
    static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean value) {
        executor.allowCoreThreadTimeOut(value);
    }
}
