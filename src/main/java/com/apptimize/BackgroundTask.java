/*
 * Callback that adds one to the poll thread's background-run counter each time it runs.
 */
package com.apptimize;

class BackgroundTask extends CompletionCallback {
    final PollThread pollThread;

    BackgroundTask(PollThread pollThread) {
        this.pollThread = pollThread;
    }

    @Override
    public void run() {
        pollThread.backgroundRuns++;
    }
}
