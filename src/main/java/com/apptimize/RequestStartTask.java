package com.apptimize;

class RequestStartTask extends CompletionCallback {

    final ExperimentStore store;

    RequestStartTask(ExperimentStore experimentStore) {
        this.store = experimentStore;
    }

    @Override
    public void run() {
        Dispatcher.post(ExperimentStore.TAG, new StoreLoadRunnable(this));
    }
}
