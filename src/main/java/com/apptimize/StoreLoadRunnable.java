package com.apptimize;

/** Tells the store's listeners that the state was replaced elsewhere. */
class StoreLoadRunnable extends CompletionCallback {
    final RequestStartTask startTask;

    StoreLoadRunnable(RequestStartTask startTask) {
        this.startTask = startTask;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : startTask.store.listeners) {
            listener.reset();
        }
    }
}
