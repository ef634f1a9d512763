package com.apptimize;

import android.view.View;

/**
 * Posted after a node's actions ran. Watching the setters of its changed properties needs the native hook
 * engine (DeviceHookSupport); where that is missing the app's own calls reach the node only through bindMethod.
 */
class ViewListenerTask extends CompletionCallback {
    final ViewNode node;
    final View view;

    ViewListenerTask(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
    }
}
