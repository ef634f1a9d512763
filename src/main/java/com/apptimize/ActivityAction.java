/*
 * Base for activity callbacks: a caller-derived name and an empty default onBackground.
 */
package com.apptimize;

public abstract class ActivityAction implements ActivityListener {
	String name = TraceLogger.callerTag(this);

	public String getName() {
		return this.name;
	}

	public void onBackground() {
	}
}
