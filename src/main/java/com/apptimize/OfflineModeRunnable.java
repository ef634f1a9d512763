/*
 * When the SDK is callable, passes the task's offline flag to the network gate's updateEnabled;
 * otherwise it does nothing.
 */
package com.apptimize;

final class OfflineModeRunnable extends CompletionCallback {
    final OfflineModeTask task;

    OfflineModeRunnable(OfflineModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        Apptimize.networkGate.updateEnabled(task.offline);
    }
}
