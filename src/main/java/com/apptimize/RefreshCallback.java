/*
 * A completion callback tied to the experiment manager; its run does nothing by itself.
 */
package com.apptimize;

class RefreshCallback extends CompletionCallback {
    final ApptimizeExperimentManager manager;

    RefreshCallback(ApptimizeExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
