package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Takes the experiment manager's current state and binds every holder to it again; with clearApplied, the
 * values written before are first put back to the views' own.
 */
class RefreshTask extends ActivityAction {
    final ViewBindingManager owner;
    final boolean clearApplied;

    RefreshTask(ViewBindingManager owner, boolean clearApplied) {
        this.owner = owner;
        this.clearApplied = clearApplied;
    }

    @Override
    public void onActivity(Activity activity) {
        ConfigSnapshot state = owner.manager.getActiveState();
        // The binding state moves on with the active state's events, or with null when there is no
        // active state.
        owner.bindingState = owner.bindingState.next(state == null ? null : state.getEvents());
        for (ViewBinding holder : owner.getAllHolders()) {
            // With clearApplied, each holder drops what it applied, given an empty set, before it
            // is bound to the new state.
            if (clearApplied) {
                holder.refreshIfNeeded(true, Collections.<BoundElement>emptySet());
            }
            holder.rebindState(owner.bindingState);
        }
    }
}
