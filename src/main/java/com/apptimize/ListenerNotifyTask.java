/*
 * Walks the store's listeners in order, calling each with false as the first argument and the same
 * profile snapshot.
 */
package com.apptimize;

/** Tells the store's listeners of a new profile. */
class ListenerNotifyTask extends CompletionCallback {
    final ExperimentStore store;
    final ProfileSnapshot profile;

    ListenerNotifyTask(ExperimentStore store, ProfileSnapshot profile) {
        this.store = store;
        this.profile = profile;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : store.listeners) {
            listener.onChanged(false, profile);
        }
    }
}
