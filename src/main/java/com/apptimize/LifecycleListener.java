/*
 * Callbacks for lifecycle events of a fragment, passed as a plain Object, together with its
 * activity or view where an event carries one.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface LifecycleListener {
    void onActivityEvent(Object fragment, Activity activity);

    void onResume(Object fragment);

    void onPause(Object fragment);

    void onDestroy(Object fragment);

    void onViewEvent(Object fragment, View view);
}
