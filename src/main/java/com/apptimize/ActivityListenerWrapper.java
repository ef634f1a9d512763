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
    public void onForeground() {
        if (config == null || !config.isEnabled()) {
            listener.onForeground();
        }
    }

    @Override
    public void onActivity(Activity activity) {
        if (config == null || !config.isEnabled()) {
            listener.onActivity(activity);
        }
    }
}
