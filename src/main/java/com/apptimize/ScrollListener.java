/*
 * Each time the view tree observer reports a scroll change, flags the manager's session buffer as
 * changed.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final ViewBindingManager manager;

    ScrollListener(ViewBindingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScrollChanged() {
        this.manager.sessionBuffer.markChanged();
    }

}
