/*
 * Captures a server update with its session id, source name and force flag. When run, it passes
 * all four, in that order, to the experiment manager's storeUpdate.
 */
package com.apptimize;

class StoreUpdateTask extends CompletionCallback {
    final ApptimizeExperimentManager manager;
    final ServerUpdate update;
    final String sessionId;
    final String sourceName;
    final boolean force;

    StoreUpdateTask(ApptimizeExperimentManager manager, ServerUpdate update, String sessionId, String sourceName, boolean force) {
        this.manager = manager;
        this.update = update;
        this.sessionId = sessionId;
        this.sourceName = sourceName;
        this.force = force;
    }

    @Override
    public void run() {
        this.manager.storeUpdate(this.update, this.sessionId, this.sourceName, this.force);
    }
}
