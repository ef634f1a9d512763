/*
 * When run, runs a SetupTask through TaskDispatcher.runSync; the SetupTask reads setupAgain from
 * this launcher to decide whether setup is repeated.
 */
package com.apptimize;

final class SetupLauncherTask extends CompletionCallback {

    final boolean setupAgain;

    SetupLauncherTask(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new SetupTask(this));
    }
}
