package com.apptimize;

/**
 * Callback contract: handle receives an ActivityListener, and isEnabled reports whether handling
 * is on.
 */
public interface EventHandler {
	void handle(ActivityListener activityListener);

	boolean isEnabled();
}
