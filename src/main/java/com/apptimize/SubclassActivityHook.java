package com.apptimize;

class SubclassActivityHook {
    final ActivityLifecycleTracker2 owner;

    SubclassActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
