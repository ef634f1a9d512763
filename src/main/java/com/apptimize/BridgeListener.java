/*
 * Forwards profile events to the experiment manager. A change applies the new state and snapshot,
 * while a reset schedules a refresh before notifying processed listeners.
 */
package com.apptimize;

class BridgeListener implements ProfileChangeListener {
	final ApptimizeExperimentManager owner;

	BridgeListener(ApptimizeExperimentManager owner) {
		this.owner = owner;
	}

	@Override
	public void onChanged(boolean initialResponse, ProfileSnapshot snapshot) {
		this.owner.applyState(initialResponse, snapshot);
	}

	@Override
	public void reset() {
		this.owner.scheduleRefresh();
		this.owner.notifyProcessedListeners();
	}
}
