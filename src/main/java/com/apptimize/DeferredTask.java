/*
 * Pairs a task with its dispatcher; done is volatile so other threads see its updates.
 */
package com.apptimize;

class DeferredTask {
    final TaskDispatcher dispatcher;
    final CompletionCallback task;
    volatile boolean done;

    DeferredTask(TaskDispatcher dispatcher, CompletionCallback task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }
}
