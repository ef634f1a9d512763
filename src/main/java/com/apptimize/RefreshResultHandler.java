/*
 * Applies a refresh result to the experiment manager and then runs the follow-up callback.
 */
package com.apptimize;

class RefreshResultHandler extends CompletionCallback {
    final ApptimizeExperimentManager manager;
    final boolean attributesChanged;
    final ProfileSnapshot activeMetricUpdate;
    final RefreshCallback callback;

    RefreshResultHandler(ApptimizeExperimentManager manager, boolean attributesChanged, ProfileSnapshot activeMetricUpdate, RefreshCallback callback) {
        this.manager = manager;
        this.attributesChanged = attributesChanged;
        this.activeMetricUpdate = activeMetricUpdate;
        this.callback = callback;
    }

    @Override
    public void run() {
        // State is synced first, so the callback sees the new attributes and snapshot; if
        // syncState throws, the callback does not run.
        manager.syncState(attributesChanged, activeMetricUpdate);
        callback.run();
    }
}
