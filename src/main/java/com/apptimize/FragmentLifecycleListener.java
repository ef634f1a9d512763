/*
 * Turns the registry's raw fragment objects into calls on the owning ViewBindingManager. Destroy
 * and view events wrap the fragment in a new FragmentWrapper each time. Wrapper equality compares
 * the fragment by identity, so the manager can match entries for the same fragment across
 * wrappers.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Fragment events from the hook registry: attached fragments are tracked, their views bound, and their
 * markers applied while resumed.
 */
class FragmentLifecycleListener implements LifecycleListener {
    final ViewBindingManager owner;

    /**
     * The second argument is ignored.
     */
    FragmentLifecycleListener(ViewBindingManager owner, Object unused) {
        this.owner = owner;
    }

    @Override
    public void onActivityEvent(Object fragment, Activity activity) {
        ViewBindingManager.trackObject(owner, fragment, activity);
    }

    @Override
    public void onResume(Object fragment) {
        ViewBindingManager.applyObjectMarkers(owner, fragment);
    }

    @Override
    public void onPause(Object fragment) {
        // Pause prunes by the raw fragment object, while destroy below goes through a wrapper.
        ViewBindingManager.pruneObject(owner, fragment);
    }

    @Override
    public void onDestroy(Object fragment) {
        ViewBindingManager.pruneFragment(owner, new FragmentWrapper(fragment));
    }

    @Override
    public void onViewEvent(Object fragment, View view) {
        ViewBindingManager.bindFragment(owner, new FragmentWrapper(fragment), view);
    }
}
