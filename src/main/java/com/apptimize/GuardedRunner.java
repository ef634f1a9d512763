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
		boolean tracingEnabled;
		try {
			tracingEnabled = TraceLogger.active != null;
			if (tracingEnabled) {
				TraceLogger.active.logBind(this.runnable);
			}

			this.runnable.run();
		} finally {
			tracingEnabled = TraceLogger.active != null;
			if (tracingEnabled) {
				TraceLogger.active.exit();
			}

		}

	}
}
