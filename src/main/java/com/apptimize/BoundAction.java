/*
 * Turns a property name and value into a runnable. Each time it runs, it resolves the view and
 * property through the context, records the view's current value in the shared watched map the
 * first time that property is written, and then writes the new value.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A property change bound to one view: writing it first keeps the view's own value as the original.
 */
public class BoundAction {
    private final String property;
    private final Object value;
    private final BindingContext context;

    BoundAction(String property, Object value, BindingContext context) {
        this.property = property;
        this.value = value;
        this.context = context;
    }

    public CompletionCallback getAction() {
        return new CompletionCallback() {
            @Override
            public void run() {
                View view = context.getView();
                ViewProperty<?, ?, ?> target = context.getRegistry().findProperty(view, property);
                // If the view has been collected or no registered property matches, the action
                // does nothing.
                if (view == null || target == null) {
                    return;
                }
                try {
                    // Only the first write records a value, so after several runs the map still
                    // holds the value from before any change.
                    if (!context.getWatchedValues().containsKey(target)) {
                        context.getWatchedValues().put(target, target.getValue(view));
                    }
                } catch (JSONException e) {
                    // Rethrown unchecked because run cannot throw a checked exception.
                    throw new IllegalStateException(e);
                }
                target.setValue(view, value);
            }
        };
    }
}
