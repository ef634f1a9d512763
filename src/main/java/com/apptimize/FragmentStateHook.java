/*
 * Holds only a reference to its owning LifecycleHookRegistry.
 */
package com.apptimize;

class FragmentStateHook {
    final LifecycleHookRegistry owner;

    FragmentStateHook(LifecycleHookRegistry owner) {
        this.owner = owner;
    }
}
