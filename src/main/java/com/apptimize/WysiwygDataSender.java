package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataSender extends ActivityListener2 {
	final DataEventHandler owner;
	final JSONObject wysiwygData;

	WysiwygDataSender(DataEventHandler owner, JSONObject wysiwygData) {
		this.owner = owner;
		this.wysiwygData = wysiwygData;
	}

	@Override
	public void onActivity(Activity activity) {
		ViewBindingManager.processConfig(this.owner.manager, activity, this.wysiwygData);
	}
}
