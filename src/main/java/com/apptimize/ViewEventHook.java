/*
 * Holds the LifecycleHookRegistry that owns it and nothing else.
 */
package com.apptimize;

class ViewEventHook {
    final LifecycleHookRegistry owner;

    ViewEventHook(LifecycleHookRegistry owner) {
        this.owner = owner;
    }
}
