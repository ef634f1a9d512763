/*
 * Holds only a reference to its owning ActivityHookMonitor.
 */
package com.apptimize;

class FirstActivityHook {
    final ActivityHookMonitor owner;

    FirstActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
