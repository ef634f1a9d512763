package com.apptimize;

public interface EventHandler {
	void handle(ActivityListener event);

	boolean isEnabled();
}
