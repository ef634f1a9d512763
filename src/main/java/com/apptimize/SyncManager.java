package com.apptimize;

final class SyncManager extends CompletionCallback {
    final ApptimizeOptions options;
    final Exception reason;

    SyncManager(ApptimizeOptions options, Exception reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new WaitForUpdateTask(this));
    }
}
