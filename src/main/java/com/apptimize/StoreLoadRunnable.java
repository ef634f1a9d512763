package com.apptimize;

/** Tells the store's listeners that the state was replaced elsewhere. */
class StoreLoadRunnable extends CompletionCallback {
    final RequestStartTask outer;

    StoreLoadRunnable(RequestStartTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : outer.outer.listeners) {
            listener.reset();
        }
    }
}
