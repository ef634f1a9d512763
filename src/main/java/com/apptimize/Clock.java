/*
 * Gives wall-clock epoch milliseconds and boot-relative monotonic milliseconds; the monotonic
 * value is unaffected by clock changes.
 */
package com.apptimize;

import android.os.SystemClock;

public class Clock {
    public long currentEpochTime() {
        return System.currentTimeMillis();
    }

    public long currentMonotonicTime() {
        return SystemClock.elapsedRealtime();
    }
}
