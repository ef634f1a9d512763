/*
 * Holds only a reference to its owning LifecycleHookRegistry.
 */
package com.apptimize;

class FragmentCallbackHook {
    final LifecycleHookRegistry owner;

    FragmentCallbackHook(LifecycleHookRegistry owner) {
        this.owner = owner;
    }
}
