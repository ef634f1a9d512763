/*
 * Runs one activity action against one activity as a callback, bracketing it with trace-logger
 * calls when a logger is active.
 */
package com.apptimize;

import android.app.Activity;

class ActivityActionRunner extends CompletionCallback {
    final ActivityDispatcher owner;
    final ActivityAction action;
    final Activity activity;

    ActivityActionRunner(ActivityDispatcher owner, ActivityAction action, Activity activity) {
        this.owner = owner;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (TraceLogger.active != null) TraceLogger.active.logCreate(action);
            action.onActivity(activity);
        } finally {
            if (TraceLogger.active != null) TraceLogger.active.exit();
        }
    }
}
