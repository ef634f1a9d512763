/*
 * Replays the create lifecycle callback and then the resume callback for one stored activity into
 * the stored dispatcher when the task runs.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends CompletionCallback {

    final LifecycleCallbackMonitor manager;
    final ActivityLifecycleDispatcher dispatcher;
    final Activity activity;

    ActivityResumeTask(LifecycleCallbackMonitor manager,
                       ActivityLifecycleDispatcher dispatcher,
                       Activity activity) {
        this.manager = manager;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null saved-state bundle is passed, and created is sent before resumed so the
        // dispatcher sees the usual lifecycle order.
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityResumed(activity);
    }
}
