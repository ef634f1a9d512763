/*
 * Holds a reference to its LifecycleHookRegistry owner and declares nothing else.
 */
package com.apptimize;

class MethodForwarder {
    final LifecycleHookRegistry owner;

    MethodForwarder(LifecycleHookRegistry owner) {
        this.owner = owner;
    }
}
