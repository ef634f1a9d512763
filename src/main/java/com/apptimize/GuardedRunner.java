/*
 * Runs a completion callback from the activity callback, bracketing it with trace logging when a
 * TraceLogger is active.
 */
package com.apptimize;

import android.app.Activity;

class GuardedRunner extends ActivityAction {
	final ActivityDispatcher owner;
	final CompletionCallback runnable;

	GuardedRunner(ActivityDispatcher owner, CompletionCallback runnable) {
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public void onActivity(Activity activity) {
		// The finally block closes the trace entry even if the callback throws.
		try {
			if (TraceLogger.active != null) {
				TraceLogger.active.logBind(this.runnable);
			}

			this.runnable.run();
		} finally {
			if (TraceLogger.active != null) {
				TraceLogger.active.exit();
			}

		}

	}
}
