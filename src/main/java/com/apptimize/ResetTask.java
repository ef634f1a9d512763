package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Puts the views' own values back and binds every holder again to the current state.
 */
class ResetTask extends ActivityListener2 {
    final ViewBindingManager owner;

    ResetTask(ViewBindingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        for (ViewBinding holder : owner.getAllHolders()) {
            holder.refreshIfNeeded(true, Collections.<ExperimentContainer>emptySet());
            holder.rebindState(owner.nesting);
        }
    }
}
