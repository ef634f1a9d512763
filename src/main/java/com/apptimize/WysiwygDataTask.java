/*
 * Activity callback that hands its stored JSON data and the current activity to
 * ViewBindingManager.processConfig through the owner's manager.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataTask extends ActivityAction {
	final DataEventHandler owner;
	final JSONObject wysiwygData;

	WysiwygDataTask(DataEventHandler owner, JSONObject wysiwygData) {
		this.owner = owner;
		this.wysiwygData = wysiwygData;
	}

	@Override
	public void onActivity(Activity activity) {
		ViewBindingManager.processConfig(this.owner.manager, activity, this.wysiwygData);
	}
}
