package com.apptimize;

class ExperimentsRefreshTask extends CompletionCallback {

    final ApptimizeExperimentManager outer;

    ExperimentsRefreshTask(ApptimizeExperimentManager apptimizeExperiment) {
        this.outer = apptimizeExperiment;
    }

    @Override
    public void run() {
        Dispatcher.post(ApptimizeExperimentManager.TAG, new ExperimentsRefreshAction(this));
    }
}
