/*
 * Each run adds one to the poll thread's mainThreadRuns counter.
 */
package com.apptimize;

class MainThreadTask extends CompletionCallback {
    final PollThread pollThread;

    MainThreadTask(PollThread pollThread) {
        this.pollThread = pollThread;
    }

    @Override
    public void run() {
        pollThread.mainThreadRuns++;
    }
}
