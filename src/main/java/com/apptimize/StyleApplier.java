package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplier extends ActivityAction {
	final ConfigLoadCallback styleHandler;

	StyleApplier(ConfigLoadCallback styleHandler) {
		this.styleHandler = styleHandler;
	}

	@Override
	public void onActivity(Activity activity) {
		final boolean debugOutput = ViewBindingManager.debugEnabled;
		if (ValueComparator.equalsNullSafe(this.styleHandler.parent.bindingState.getVersion(), this.styleHandler.styleVersion)) {
			this.styleHandler.parent.bindingState.setStyles(this.styleHandler.styles);
			Iterator<ViewBinding> bindingIterator = this.styleHandler.parent.getAllHolders().iterator();

			while (bindingIterator.hasNext()) {
				ViewBinding binding = bindingIterator.next();
				binding.rebindState(this.styleHandler.parent.bindingState);
				if (debugOutput) {
					break;
				}
			}
		}
	}
}
