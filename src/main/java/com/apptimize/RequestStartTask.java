package com.apptimize;

class RequestStartTask extends CompletionCallback {

    final ExperimentStore outer;

    RequestStartTask(ExperimentStore experimentStore) {
        this.outer = experimentStore;
    }

    @Override
    public void run() {
        Dispatcher.post(ExperimentStore.TAG, new StoreLoadRunnable(this));
    }
}
