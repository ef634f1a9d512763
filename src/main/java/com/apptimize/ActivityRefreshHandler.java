package com.apptimize;

import android.app.Activity;

class ActivityRefreshHandler extends ActivityListener2 {
	final RefreshListener owner;

	ActivityRefreshHandler(RefreshListener owner) {
		this.owner = owner;
	}

	@Override
	public void onActivity(Activity activity) {
		RefreshController.refresh(this.owner.parent, activity);
	}
}
