/*
 * A callback that, when run, has its ActivityDispatcher run the pending actions for the activity
 * captured at construction.
 */
package com.apptimize;

import android.app.Activity;

class PendingActionsRunner extends CompletionCallback {
    final ActivityDispatcher owner;
    final Activity activity;

    PendingActionsRunner(ActivityDispatcher owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        owner.runPendingActions(activity);
    }
}
