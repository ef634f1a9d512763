/*
 * Hands a set of activity lifecycle callbacks to an Application. The static register method
 * forwards to a private helper, which makes a single platform registration call.
 */
package com.apptimize;

import android.app.Application;

class ActivityCallbackRegistrar {
    ActivityCallbackRegistrar() {
    }

    private static void registerCallbacks(Application application, Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    static void register(Application application, Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        registerCallbacks(application, lifecycleCallbacks);
    }
}
