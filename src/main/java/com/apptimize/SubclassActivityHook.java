/*
 * Holds the ActivityHookMonitor that owns it and nothing else.
 */
package com.apptimize;

class SubclassActivityHook {
    final ActivityHookMonitor owner;

    SubclassActivityHook(ActivityHookMonitor owner) {
        this.owner = owner;
    }
}
