package com.apptimize;

/** Tells the store's listeners that the state was replaced elsewhere. */
class ListenerResetRunnable extends CompletionCallback {
    final StoreResetTask resetTask;

    ListenerResetRunnable(StoreResetTask resetTask) {
        this.resetTask = resetTask;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : resetTask.store.listeners) {
            // Every listener of the store behind the reset task gets reset(), in list order.
            listener.reset();
        }
    }
}
