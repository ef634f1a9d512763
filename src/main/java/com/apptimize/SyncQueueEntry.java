/*
 * Pairs a CompletionCallback with a volatile done flag that is visible across threads.
 */
package com.apptimize;

class SyncQueueEntry {
    public volatile boolean done = false;
    public CompletionCallback task;

    SyncQueueEntry(CompletionCallback task) {
        this.task = task;
    }
}
