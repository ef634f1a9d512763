package com.apptimize;

class RefreshResultHandler extends CompletionCallback {
    final ApptimizeExperimentManager outer;
    final boolean stateListsChanged;
    final ProfileSnapshot activeMetricUpdate;
    final RefreshCallback callback;

    RefreshResultHandler(ApptimizeExperimentManager outer, boolean stateListsChanged, ProfileSnapshot activeMetricUpdate, RefreshCallback callback) {
        this.outer = outer;
        this.stateListsChanged = stateListsChanged;
        this.activeMetricUpdate = activeMetricUpdate;
        this.callback = callback;
    }

    @Override
    public void run() {
        outer.syncState(stateListsChanged, activeMetricUpdate);
        callback.run();
    }
}
