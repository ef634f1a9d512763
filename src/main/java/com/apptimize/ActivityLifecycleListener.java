/*
 * Callback contract with one method per activity lifecycle stage, each given the activity
 * concerned; instances are registered through ActivityMonitor.addListener.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
