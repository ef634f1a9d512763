package com.apptimize;

class RefreshResultHandler extends CompletionCallback {
    final ApptimizeExperimentManager manager;
    final boolean stateListsChanged;
    final ProfileSnapshot activeMetricUpdate;
    final RefreshCallback callback;

    RefreshResultHandler(ApptimizeExperimentManager manager, boolean stateListsChanged, ProfileSnapshot activeMetricUpdate, RefreshCallback callback) {
        this.manager = manager;
        this.stateListsChanged = stateListsChanged;
        this.activeMetricUpdate = activeMetricUpdate;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.syncState(stateListsChanged, activeMetricUpdate);
        callback.run();
    }
}
