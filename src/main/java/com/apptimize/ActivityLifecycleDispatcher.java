package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    final ApptimizeManager2 manager;

    private ActivityLifecycleDispatcher(ApptimizeManager2 manager) {
        this.manager = manager;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) it.next();
            listener.onActivityCreated(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivityStarted(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivityResumed(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivityPaused(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivityStopped(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivitySaveInstanceState(activity);
            if (i != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        int i = ActivityLifecycleTracker2.stopFlag;
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((ActivityLifecycleListener) it.next()).onActivityDestroyed(activity);
            if (i != 0) {
                break;
            }
        }
    }

    ActivityLifecycleDispatcher(ApptimizeManager2 manager, ActivityResumeTask task) {
        this(manager);
    }
}
