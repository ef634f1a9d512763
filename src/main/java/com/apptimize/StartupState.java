/*
 * Startup means Apptimize.manager is set; pause is a static flag.
 */
package com.apptimize;

final class StartupState {
    static boolean paused;

    static boolean isStarted() {
        return Apptimize.manager != null;
    }

    static boolean isPaused() {
        return paused;
    }
}
