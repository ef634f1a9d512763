/*
 * Forwards background and activity events to the wrapped listener only while the state cache is
 * absent or reports not enabled.
 */
package com.apptimize;

import android.app.Activity;

class ActivityListenerWrapper implements ActivityListener {
    private final SdkStateCache config;
    private final ActivityListener listener;

    ActivityListenerWrapper(SdkStateCache config, ActivityListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void onBackground() {
        // A null cache forwards every event, while a cache that reports enabled drops the event
        // silently.
        if (config == null || !config.isEnabled()) {
            listener.onBackground();
        }
    }

    @Override
    public void onActivity(Activity activity) {
        if (config == null || !config.isEnabled()) {
            listener.onActivity(activity);
        }
    }
}
