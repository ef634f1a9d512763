package com.apptimize;

class FourthActivityHook {
    final ActivityLifecycleTracker2 owner;

    FourthActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
