package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * The app set a watched property itself: its value becomes the one to restore.
 */
class PropertyChangeTask extends CompletionCallback {
    final ViewNode node;
    final ViewProperty<?, ?, ?> property;
    final View view;

    PropertyChangeTask(ViewNode node, ViewProperty<?, ?, ?> property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Overwrites the value stored for this property with what the view holds now.
            node.watchedValues.put(property, property.getValue(view));
        } catch (JSONException e) {
            // A failed read becomes unchecked and reaches whoever runs this task.
            throw new IllegalStateException(e);
        }
    }
}
