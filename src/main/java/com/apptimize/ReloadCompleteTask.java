package com.apptimize;

class ReloadCompleteTask extends CompletionCallback {
    final ExperimentStore outer;
    final CompletionCallback callback;

    ReloadCompleteTask(ExperimentStore outer, CompletionCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
