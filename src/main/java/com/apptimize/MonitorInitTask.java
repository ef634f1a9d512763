/*
 * Builds a LifecycleCallbackMonitor from the application context and the class loader of a second
 * context. It then publishes the monitor through a shared AtomicReference for whichever thread
 * reads it.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class MonitorInitTask extends CompletionCallback {
    final Context appContext;
    final Context context;
    final AtomicReference<LifecycleCallbackMonitor> monitorReference;

    MonitorInitTask(Context appContext, Context context, AtomicReference<LifecycleCallbackMonitor> monitorReference) {
        this.appContext = appContext;
        this.context = context;
        this.monitorReference = monitorReference;
    }

    @Override
    public void run() {
        ClassLoader loader = context.getClassLoader();
        // appContext must be an Application instance; otherwise this cast throws
        // ClassCastException and nothing is published.
        LifecycleCallbackMonitor monitor = new LifecycleCallbackMonitor((Application) appContext, loader);

        this.monitorReference.set(monitor);
    }
}
