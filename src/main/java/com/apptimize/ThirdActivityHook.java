package com.apptimize;

class ThirdActivityHook {
    final ActivityLifecycleTracker2 owner;

    ThirdActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
