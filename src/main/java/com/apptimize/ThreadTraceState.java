/*
 * Per-thread tracing state: the thread's id and name, the current and suppressed nesting depths,
 * and a slot array for pending records sized from TraceLogger.maxDepth.
 */
package com.apptimize;

class ThreadTraceState {
    long threadId;
    String name;
    int depth,suppressedDepth;
    PendingRecord[] records;
    final TraceLogger logger;

    ThreadTraceState(final TraceLogger logger, final long threadId, final String name) {
        this.logger = logger;
        depth = 0;
        suppressedDepth = 0;
        records = new PendingRecord[TraceLogger.maxDepth];
        this.threadId = threadId;
        this.name = name;
    }

    @Override
    public String toString() {
        // For example, id 12, depth 3 and suppressed depth 0 give "12 3 0".
        return "" + threadId + " " + depth + " " + suppressedDepth;
    }
}
