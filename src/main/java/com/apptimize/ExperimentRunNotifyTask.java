/*
 * Tells one OnExperimentRunListener that an experiment ran. It passes the tracked item's test name
 * and variant name, and whether this was the first run.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends CompletionCallback {

    final ApptimizeExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final TrackedItem trackedItem;
    /**
     * Passed through unchanged as the listener's third argument.
     */
    final boolean firstRun;


    ExperimentRunNotifyTask(ApptimizeExperimentManager manager, Apptimize.OnExperimentRunListener listener, TrackedItem trackedItem, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.trackedItem = trackedItem;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(trackedItem.getTestName(), trackedItem.getVariantName(), firstRun);
    }
}
