/*
 * Forwards each global layout pass of an observed view tree to the owning manager by flagging its
 * session buffer as changed.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewBindingManager owner;

    GlobalLayoutListener(ViewBindingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.sessionBuffer.markChanged();
    }
}
