package com.apptimize;

class FirstActivityHook {
    final ActivityLifecycleTracker2 owner;

    FirstActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
