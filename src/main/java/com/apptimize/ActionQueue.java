/*
 * Hands each queued callback straight to the given executor, which decides its thread and
 * ordering.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

class ActionQueue {
    private final ExecutorService executor;

    ActionQueue(ExecutorService executor) {
        this.executor = executor;
    }

    void add(CompletionCallback action) {
        executor.execute(action);
    }
}
