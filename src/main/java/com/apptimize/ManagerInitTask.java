package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends CompletionCallback {
    final Context appContext;
    final Context context;
    final AtomicReference<LifecycleCallbackMonitor> managerReference;

    ManagerInitTask(Context appContext, Context context, AtomicReference<LifecycleCallbackMonitor> managerReference) {
        this.appContext = appContext;
        this.context = context;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        ClassLoader loader = context.getClassLoader();
        LifecycleCallbackMonitor manager = new LifecycleCallbackMonitor((Application) appContext, loader);

        this.managerReference.set(manager);
    }
}
