/*
 * Holds only a reference to its owning ActivityHookMonitor.
 */
package com.apptimize;

class FourthActivityHook {
    final ActivityHookMonitor owner;

    FourthActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
