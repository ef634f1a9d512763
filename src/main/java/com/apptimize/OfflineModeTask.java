/*
 * Carries an offline flag and, when run, queues an OfflineModeRunnable that reads the flag from
 * this task.
 */
package com.apptimize;

final class OfflineModeTask extends CompletionCallback {

    final boolean offline;

    OfflineModeTask(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new OfflineModeRunnable(this));
    }
}
