/*
 * When run, this passes straight on to the given callback; it also holds a reference to the
 * experiment store.
 */
package com.apptimize;

class ReloadCompleteTask extends CompletionCallback {
    final ExperimentStore store;
    final CompletionCallback callback;

    ReloadCompleteTask(ExperimentStore store, CompletionCallback callback) {
        this.store = store;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
