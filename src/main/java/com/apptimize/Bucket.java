package com.apptimize;

class Bucket {
    long timestamp;
    String name;
    int hits,misses;
    PendingRecord[] buckets;
    final TraceLogger logger;

    Bucket(final TraceLogger l, final long ts, final String n) {
        logger = l;
        hits = 0;
        misses = 0;
        buckets = new PendingRecord[TraceLogger.maxDepth];
        timestamp = ts;
        name = n;
    }

    @Override
    public String toString() {
        return "" + timestamp + " " + hits + " " + misses;
    }
}
