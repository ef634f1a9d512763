package com.apptimize;

public abstract class ActivityListener2 implements ActivityListener {
	String name = TraceLogger.callerTag(this);

	public String getName() {
		return this.name;
	}

	public void onBackground() {
	}
}
