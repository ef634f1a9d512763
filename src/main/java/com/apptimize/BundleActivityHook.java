package com.apptimize;

class BundleActivityHook {
    final ActivityLifecycleTracker2 owner;

    BundleActivityHook(ActivityLifecycleTracker2 owner) {
        this.owner = owner;
    }
}
