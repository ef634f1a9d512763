/*
 * When run, asks the stored TaskDispatcher to process its pending work by calling drainSync.
 */
package com.apptimize;

class DrainQueueTask extends CompletionCallback {

    final TaskDispatcher dispatcher;

    DrainQueueTask(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainSync();
    }
}
