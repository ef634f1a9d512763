/*
 * Holds setup options and an exception. When run, it executes a WaitForUpdateTask for itself
 * through TaskDispatcher.runSync.
 */
package com.apptimize;

final class WaitForUpdateLauncher extends CompletionCallback {
    final ApptimizeOptions options;
    final Exception reason;

    WaitForUpdateLauncher(ApptimizeOptions options, Exception reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new WaitForUpdateTask(this));
    }
}
