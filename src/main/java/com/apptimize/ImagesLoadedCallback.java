package com.apptimize;

import java.util.List;

/**
 * Called when the images of an editor change list are loaded: applies the list if the state is still the
 * version it was read against (StyleApplier).
 */
class ImagesLoadedCallback extends CompletionCallback {
    final ViewBindingManager parent;
    final Integer styleVersion;
    final List<EventBatch> styles;

    ImagesLoadedCallback(ViewBindingManager parent, Integer styleVersion, List<EventBatch> styles) {
        this.parent = parent;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        // Applying is handed to the dispatcher together with an activity; this callback changes no
        // views itself.
        parent.dispatcher.runWithActivity(new StyleApplier(this));
    }
}
