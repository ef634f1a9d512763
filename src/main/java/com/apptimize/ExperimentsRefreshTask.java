/*
 * When run, posts an ExperimentsRefreshAction under the experiment manager's tag; the action
 * receives this task and, through it, the manager.
 */
package com.apptimize;

class ExperimentsRefreshTask extends CompletionCallback {

    final ApptimizeExperimentManager manager;

    ExperimentsRefreshTask(ApptimizeExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Dispatcher.post(ApptimizeExperimentManager.TAG, new ExperimentsRefreshAction(this));
    }
}
