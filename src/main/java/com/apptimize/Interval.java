/*
 * Holds a mutable start and end pair together with the IntervalTracker that owns it.
 */
package com.apptimize;

class Interval {
    long start, end;
    final IntervalTracker owner;

    Interval(IntervalTracker owner, final long start, final long end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
