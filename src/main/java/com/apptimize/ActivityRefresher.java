/*
 * Activity callback that runs RefreshController.refresh for its owning controller against the
 * activity it receives.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRefresher extends ActivityAction {
	final RefreshController owner;

	ActivityRefresher(RefreshController owner) {
		this.owner = owner;
	}

	@Override
	public void onActivity(Activity activity) {
		RefreshController.refresh(this.owner, activity);
	}
}
