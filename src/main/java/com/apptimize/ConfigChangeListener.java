/*
 * When notified of a configuration change, asks its ViewBindingManager to schedule a refresh,
 * passing false.
 */
package com.apptimize;

class ConfigChangeListener {
    final ViewBindingManager owner;

    ConfigChangeListener(ViewBindingManager owner, Object unused) {
        this.owner = owner;
    }

    void onConfigChanged() {
        ViewBindingManager.scheduleRefresh(owner, false);
    }
}
