/*
 * Holds a reference to its ActivityHookMonitor owner and nothing else.
 */
package com.apptimize;

class SecondActivityHook {
    final ActivityHookMonitor owner;

    SecondActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
