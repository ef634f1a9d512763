/*
 * Activity callback that passes the owning listener's parent, along with the activity it receives,
 * to RefreshController.refresh.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRefreshHandler extends ActivityAction {
	final RefreshListener owner;

	ActivityRefreshHandler(RefreshListener owner) {
		this.owner = owner;
	}

	@Override
	public void onActivity(Activity activity) {
		RefreshController.refresh(this.owner.parent, activity);
	}
}
