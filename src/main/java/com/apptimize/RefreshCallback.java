package com.apptimize;

class RefreshCallback extends CompletionCallback {
    final ApptimizeExperimentManager outer;

    RefreshCallback(ApptimizeExperimentManager outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
    }
}
