/*
 * Binds view listeners for an activity, choosing the path by
 * ViewBindingManager.isActivityEligible. An eligible activity is marked hooked, its holder's path
 * attributes are applied, and listeners are attached under the activity's root view with that
 * holder. Otherwise the activity is marked unhooked, its markers are applied, and listeners are
 * attached with no holder.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTracker extends ActivityAction {
	final ViewBindingManager owner;

	ActivityTracker(ViewBindingManager owner) {
		this.owner = owner;
	}

	@Override
	public void onActivity(Activity activity) {
		if (ViewBindingManager.isActivityEligible(this.owner, activity)) {
			DeviceHookSupport.markActivityHooked();
			this.owner.manager.applyAttributes(this.owner.getActivityHolder(activity).getPath());
			ViewBindingManager.attachListeners(this.owner, this.owner.getActivityHolder(activity), ViewRoots.getRoot(activity));
			if (!ViewBindingManager.debugEnabled) {
				return;
			}
		}

		DeviceHookSupport.markActivityUnhooked();
		this.owner.manager.applyAttributes(this.owner.getActivityMarkers(activity));
		ViewBindingManager.attachListeners(this.owner, null, ViewRoots.getRoot(activity));
	}
}
