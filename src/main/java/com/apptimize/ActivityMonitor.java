/*
 * Receives activity events and registers both activity lifecycle listeners and general lifecycle
 * listeners.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityMonitor {
    void onActivity(Activity activity);

    void addListener(ActivityLifecycleListener listener);

    void addLifecycleListener(LifecycleListener listener);
}
