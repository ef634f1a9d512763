package com.apptimize;

/**
 * Mutable holder of start, end and elapsed values; the constructor stores them as given and does
 * not check that they agree.
 */
class TimeRange {
    public long startTime;
    public long endTime;
    public long elapsed;

    TimeRange(long startTime, long endTime, long elapsed) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.elapsed = elapsed;
    }
}
