package com.apptimize;

import android.app.Activity;

class ActivityTracker extends ActivityListener2 {
	final ViewBindingManager owner;

	ActivityTracker(ViewBindingManager owner) {
		this.owner = owner;
	}

	@Override
	public void execute(Activity activity) {
		if (ViewBindingManager.access$1400(this.owner, activity)) {
			DeviceHookSupport.markActivityHooked();
			this.owner.manager.applyMarkers(this.owner.getActivityHolder(activity).getMarkers());
			ViewBindingManager.access$1600(this.owner, this.owner.getActivityHolder(activity), ViewRoots.getRoot(activity));
			if (!ViewBindingManager.debugEnabled) {
				return;
			}
		}

		DeviceHookSupport.markActivityUnhooked();
		this.owner.manager.applyMarkers(this.owner.getActivityMarkers(activity));
		ViewBindingManager.access$1600(this.owner, null, ViewRoots.getRoot(activity));
	}
}
