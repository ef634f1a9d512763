/*
 * Holds a reference to its owning lifecycle hook registry and nothing else.
 */
package com.apptimize;

class ActivityEventHook {
    final LifecycleHookRegistry owner;

    ActivityEventHook(LifecycleHookRegistry owner) {
        this.owner = owner;
    }
}
