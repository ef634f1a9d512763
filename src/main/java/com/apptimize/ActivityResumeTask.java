package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends CompletionCallback {

    final ApptimizeManager2 manager;
    final ActivityLifecycleDispatcher wrapper;
    final Activity activity;

    ActivityResumeTask(ApptimizeManager2 manager,
                       ActivityLifecycleDispatcher wrapper,
                       Activity activity) {
        this.manager = manager;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
