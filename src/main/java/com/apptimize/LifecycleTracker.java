/*
 * Adapts activity lifecycle callbacks for an ActivityLifecycleTracker. Start and resume go to its
 * static dispatchActivityStarted, stop goes to activityStopped, and the other callbacks do
 * nothing.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleTracker implements ActivityLifecycleListener {
    final ActivityLifecycleTracker owner;

    private LifecycleTracker(ActivityLifecycleTracker owner){
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleTracker.dispatchActivityStarted(this.owner, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume takes the same path as start, so an activity is dispatched once for each start
        // and again for each resume.
        onActivityStarted(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.owner.activityStopped(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Delegates to the private constructor; the second argument is never read.
     */
    LifecycleTracker(ActivityLifecycleTracker owner, ConstructorAccess unused) {
        this(owner);
    }
}
