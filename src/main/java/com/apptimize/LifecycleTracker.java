package com.apptimize;

import android.app.Activity;

class LifecycleTracker implements ActivityLifecycleListener {
    final ActivityMonitor owner;

    private LifecycleTracker(ActivityMonitor owner){
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.owner.trackStarted(activity);
        this.owner.updateState(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityStarted(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
        ActivityMonitor.access$400(this.owner, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean hasNoStartedActivities;
        synchronized (this.owner) {
            if (!this.owner.startedActivities.contains(activity)) {
                return;
            }
            this.owner.startedActivities.remove(activity);
            hasNoStartedActivities = this.owner.startedActivities.isEmpty();
        }
        if (hasNoStartedActivities) {
            ActivityMonitor.access$700(this.owner, !this.owner.isChangingConfigurations());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.owner.updateState(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    LifecycleTracker(ActivityMonitor owner, ko unused) {
        this(owner);
    }
}
