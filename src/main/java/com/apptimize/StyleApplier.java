/*
 * Applies newly loaded styles to the parent's view bindings, but only while the binding state's
 * version still matches the version the styles were loaded for; a load whose version no longer
 * matches is ignored.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplier extends ActivityAction {
	final ImagesLoadedCallback loadCallback;

	StyleApplier(ImagesLoadedCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	@Override
	public void onActivity(Activity activity) {
		final boolean debugOutput = ViewBindingManager.debugEnabled;
		if (ValueComparator.equalsNullSafe(this.loadCallback.parent.bindingState.getVersion(), this.loadCallback.styleVersion)) {
			this.loadCallback.parent.bindingState.setStyles(this.loadCallback.styles);
			Iterator<ViewBinding> bindingIterator = this.loadCallback.parent.getAllHolders().iterator();

			while (bindingIterator.hasNext()) {
				ViewBinding binding = bindingIterator.next();
				// The styles are set on the shared state first, so each rebind sees them.
				binding.rebindState(this.loadCallback.parent.bindingState);
				if (debugOutput) {
					break;
				}
			}
		}
	}
}
