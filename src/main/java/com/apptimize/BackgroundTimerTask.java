/*
 * Callback that calls the lifecycle tracker's notifyBackground each time it runs.
 */
package com.apptimize;

class BackgroundTimerTask extends CompletionCallback {
    final ActivityLifecycleTracker tracker;

    BackgroundTimerTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyBackground();
    }
}
