package com.apptimize;

/** Tells the store's listeners of a new profile. */
class ListenerNotifyTask extends CompletionCallback {
    final ExperimentStore outer;
    final ProfileSnapshot profile;

    ListenerNotifyTask(ExperimentStore outer, ProfileSnapshot profile) {
        this.outer = outer;
        this.profile = profile;
    }

    @Override
    public void run() {
        for (ProfileChangeListener listener : outer.listeners) {
            listener.onChanged(false, profile);
        }
    }
}
