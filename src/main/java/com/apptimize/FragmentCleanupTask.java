package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * A fragment went away: its views get their own values back and its holder is dropped.
 */
class FragmentCleanupTask extends ActivityAction {
    final ViewBindingManager owner;
    final FragmentWrapper fragment;

    FragmentCleanupTask(ViewBindingManager owner, FragmentWrapper fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    public void onActivity(Activity activity) {
        ViewBinding holder = owner.fragmentHolders.getBinding(fragment);
        if (holder != null) {
            // Runs before remove, while the holder can still be looked up.
            holder.refreshIfNeeded(true, Collections.<BoundElement>emptySet());
        }
        // Removed even when no holder was found.
        owner.fragmentHolders.remove(fragment);
    }
}
