package com.apptimize;

class ConfigChangeListener {
    final ViewBindingManager owner;

    ConfigChangeListener(ViewBindingManager owner, Object unused) {
        this.owner = owner;
    }

    void onConfigChanged() {
        ViewBindingManager.access$4000(owner, false);
    }
}
