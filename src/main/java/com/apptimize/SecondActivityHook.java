package com.apptimize;

class SecondActivityHook {
    final ActivityLifecycleTracker2 owner;

    SecondActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
