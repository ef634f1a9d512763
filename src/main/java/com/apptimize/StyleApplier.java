package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplier extends ActivityListener2 {
	final ConfigLoadCallback styleHandler;

	StyleApplier(ConfigLoadCallback styleHandler) {
		this.styleHandler = styleHandler;
	}

	@Override
	public void onActivity(Activity activity) {
		final boolean debugOutput = ViewBindingManager.debugEnabled;
		if (ValueComparator.equalsNullSafe(this.styleHandler.parent.nesting.getVersion(), this.styleHandler.styleVersion)) {
			this.styleHandler.parent.nesting.setStyles(this.styleHandler.styles);
			Iterator bindingIterator = this.styleHandler.parent.getAllHolders().iterator();

			while (bindingIterator.hasNext()) {
				ViewBinding binding = (ViewBinding) bindingIterator.next();
				binding.rebindState(this.styleHandler.parent.nesting);
				if (debugOutput) {
					break;
				}
			}
		}
	}
}
