package com.apptimize;

import android.app.Activity;

class GuardedRunner extends ActivityListener2 {
	final ActivityDispatcher owner;
	final Task2 runnable;

	GuardedRunner(ActivityDispatcher owner, Task2 runnable) {
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public void execute(Activity activity) {
		boolean tracingEnabled;
		try {
			tracingEnabled = TraceLogger.activeTracer != null;
			if (tracingEnabled) {
				TraceLogger.activeTracer.beforeRun(this.runnable);
			}

			this.runnable.run();
		} finally {
			tracingEnabled = TraceLogger.activeTracer != null;
			if (tracingEnabled) {
				TraceLogger.activeTracer.afterRun();
			}

		}

	}
}
