/*
 * Fragment counterpart of activity tracking. For an eligible activity, it applies the attributes
 * of the fragment holder's path and attaches listeners under the stored root view with that
 * holder. Otherwise, it applies the fragment's markers and attaches listeners with no holder. The
 * root is fixed at construction.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class FragmentBindTask extends ActivityAction {
	final FragmentWrapper fragment;
	final ViewBindingManager owner;
	final View root;

	FragmentBindTask(ViewBindingManager owner, FragmentWrapper fragment, View root) {
		this.owner = owner;
		this.fragment = fragment;
		this.root = root;
	}

	@Override
	public void onActivity(Activity activity) {
		boolean eligible = ViewBindingManager.isActivityEligible(this.owner, activity);
		if (eligible) {
			this.owner.manager.applyAttributes(ViewBindingManager.getFragmentHolder(this.owner, activity, this.fragment, this.root).getPath());
			ViewBindingManager.attachListeners(this.owner, ViewBindingManager.getFragmentHolder(this.owner, activity, this.fragment, this.root), this.root);
			if (!ViewBindingManager.debugEnabled) {
				return;
			}
		}

		// Ineligible path: fragment markers replace the holder path, and listeners are attached
		// without a holder.
		this.owner.manager.applyAttributes(ViewBindingManager.getFragmentMarkers(this.owner, activity, this.fragment));
		ViewBindingManager.attachListeners(this.owner, null, this.root);
	}
}
