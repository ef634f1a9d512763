package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupTracker extends ActivityListener2 {
	final FragmentWrapper popup;
	final ViewBindingManager owner;
	final View root;

	PopupTracker(ViewBindingManager owner, FragmentWrapper popup, View root) {
		this.owner = owner;
		this.popup = popup;
		this.root = root;
	}

	@Override
	public void onActivity(Activity activity) {
		boolean activityAlreadyActive = ViewBindingManager.access$1400(this.owner, activity);
		if (activityAlreadyActive) {
			this.owner.manager.applyAttributes(ViewBindingManager.access$2300(this.owner, activity, this.popup, this.root).getPath());
			ViewBindingManager.access$1600(this.owner, ViewBindingManager.access$2300(this.owner, activity, this.popup, this.root), this.root);
			if (!ViewBindingManager.debugEnabled) {
				return;
			}
		}

		this.owner.manager.applyAttributes(ViewBindingManager.access$2400(this.owner, activity, this.popup));
		ViewBindingManager.access$1600(this.owner, null, this.root);
	}
}
