/*
 * Holds the ActivityHookMonitor that owns it and nothing else.
 */
package com.apptimize;

class ThirdActivityHook {
    final ActivityHookMonitor owner;

    ThirdActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
