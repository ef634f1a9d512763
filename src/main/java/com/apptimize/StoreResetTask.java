/*
 * When run, this callback posts a ListenerResetRunnable for itself under the store's tag through
 * the Dispatcher.
 */
package com.apptimize;

class StoreResetTask extends CompletionCallback {

    final ExperimentStore store;

    StoreResetTask(ExperimentStore experimentStore) {
        this.store = experimentStore;
    }

    @Override
    public void run() {
        Dispatcher.post(ExperimentStore.TAG, new ListenerResetRunnable(this));
    }
}
