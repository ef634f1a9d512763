/*
 * Holds a reference to its ActivityHookMonitor owner and does nothing else.
 */
package com.apptimize;

class BundleActivityHook {
    final ActivityHookMonitor owner;

    BundleActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
