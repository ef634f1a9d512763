/*
 * Passes each Android activity lifecycle event on to the listeners held by a
 * LifecycleCallbackMonitor, calling the matching listener method in the collection's iteration
 * order. Each callback reads ActivityHookMonitor.stopFlag once before its loop, so a change to the
 * flag during a dispatch does not affect the event already in progress. The Bundle given to the
 * create and save-state callbacks is not passed on, so listeners receive only the Activity. Other
 * code builds instances through the package-private constructor.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Listeners are read from this monitor's collection again on every event, so a listener added
     * between events takes part in the next dispatch.
     */
    final LifecycleCallbackMonitor manager;

    private ActivityLifecycleDispatcher(LifecycleCallbackMonitor manager) {
        this.manager = manager;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // When this value is nonzero, the loop stops after the first listener, and later listeners
        // do not see this event.
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ActivityLifecycleListener listener = it.next();
            listener.onActivityCreated(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityStarted(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityResumed(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityPaused(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityStopped(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivitySaveInstanceState(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        int stopFlag = ActivityHookMonitor.stopFlag;
        Iterator<ActivityLifecycleListener> it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityDestroyed(activity);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    /**
     * The second argument only tells this constructor apart from the private one and is not read.
     * The manager is passed straight through.
     */
    ActivityLifecycleDispatcher(LifecycleCallbackMonitor manager, ConstructorAccess unused) {
        this(manager);
    }
}
