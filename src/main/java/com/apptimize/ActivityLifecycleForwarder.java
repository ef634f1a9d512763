/*
 * Relays activity lifecycle callbacks to a ViewBindingManager. A resumed activity is tracked, a
 * paused one is pruned, and a destroyed one is reported through the manager's static notifier. The
 * started, stopped, created and save-state callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityLifecycleListener {
    final ViewBindingManager viewBindingManager;


    private ActivityLifecycleForwarder(ViewBindingManager viewBindingManager) {
        this.viewBindingManager = viewBindingManager;
    }

    /**
     * The second argument is ignored; this package-visible constructor just delegates to the
     * private one.
     */
    ActivityLifecycleForwarder(ViewBindingManager viewBindingManager, ConstructorAccess unused) {
        this(viewBindingManager);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // NOOP
    }

    @Override
    public void onActivityResumed(Activity activity) {
        viewBindingManager.trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        viewBindingManager.pruneActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    	// NOOP
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ViewBindingManager.notifyActivityDestroyed(viewBindingManager, activity);
    }
}
