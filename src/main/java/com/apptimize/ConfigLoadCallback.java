package com.apptimize;

import java.util.List;

/**
 * Called when the images of an editor change list are loaded: applies the list if the state is still the
 * version it was read against (StyleApplier).
 */
class ConfigLoadCallback extends CompletionCallback {
    final ViewBindingManager parent;
    final Integer styleVersion;
    final List<EventBatch> styles;

    ConfigLoadCallback(ViewBindingManager parent, Integer styleVersion, List<EventBatch> styles) {
        this.parent = parent;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        parent.dispatcher.runWithActivity(new StyleApplier(this));
    }
}
