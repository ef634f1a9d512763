/*
 * Refreshes an activity by having the view binding manager track it; the static method exposes the
 * private one.
 */
package com.apptimize;

import android.app.Activity;

class RefreshController {
    final ViewBindingManager viewBindingManager;

    RefreshController(ViewBindingManager viewBindingManager) {
        this.viewBindingManager = viewBindingManager;
    }

    private void refresh(Activity activity) {
        viewBindingManager.trackActivity(activity);
    }

    static void refresh(RefreshController controller, Activity activity) {
        controller.refresh(activity);
    }
}
