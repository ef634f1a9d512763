package com.apptimize;

public interface EventHandler {
	void handle(EventData event);

	boolean isEnabled();
}
