/*
 * Submits each callback to the executor given at construction.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

class WorkQueue {
    private final ExecutorService executor;

    WorkQueue(ExecutorService executor) {
        this.executor = executor;
    }

    void enqueue(CompletionCallback task) {
        executor.submit(task);
    }
}
