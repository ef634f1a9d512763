package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplier extends ActivityListener2 {
	final StyleUpdate styleHandler;

	StyleApplier(StyleUpdate styleHandler) {
		this.styleHandler = styleHandler;
	}

	@Override
	public void execute(Activity activity) {
		final boolean debugOutput = ViewBindingManager.debugEnabled;
		if (ValueComparator.equalsNullSafe(this.styleHandler.parent.styleState.getVersion(), this.styleHandler.styleVersion)) {
			this.styleHandler.parent.styleState.setStyles(this.styleHandler.styles);
			Iterator bindingIterator = this.styleHandler.parent.getBindings().iterator();

			while (bindingIterator.hasNext()) {
				ViewBinding binding = (ViewBinding) bindingIterator.next();
				binding.apply(this.styleHandler.parent.styleState);
				if (debugOutput) {
					break;
				}
			}
		}
	}
}
