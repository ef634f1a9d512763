package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends CompletionCallback {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context appContext, Context context, AtomicReference result) {
        this.appCtx = appContext;
        this.ctx = context;
        this.managerReference = result;
    }

    @Override
    public void run() {
        ClassLoader loader = ctx.getClassLoader();
        ApptimizeManager2 manager2 = new ApptimizeManager2((Application) appCtx, loader);

        this.managerReference.set(manager2);
    }
}
