package com.apptimize;

/** Tells the store's listeners that the state was replaced elsewhere. */
class ListenerResetRunnable extends CompletionCallback {
    final StoreResetTask startTask;

    ListenerResetRunnable(StoreResetTask startTask) {
        this.startTask = startTask;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : startTask.store.listeners) {
            listener.reset();
        }
    }
}
