/*
 * Carries what a bound action needs to write a view: the property registry, the view held weakly,
 * and a shared map of the original values of properties already changed.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BindingContext {
    private final BindingRegistry registry;
    private final WeakReference<View> view;
    private final Map<ViewProperty<?, ?, ?>, Object> watchedValues;

    public BindingContext(BindingRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> watchedValues) {
        this.registry = registry;
        // Held weakly so the context does not keep the view alive; getView returns null once the
        // view has been collected.
        this.view = new WeakReference<>(view);
        this.watchedValues = watchedValues;
    }

    public BindingRegistry getRegistry() {
        return registry;
    }

    public View getView() {
        return view.get();
    }

    public Map<ViewProperty<?, ?, ?>, Object> getWatchedValues() {
        // Returns the shared map itself, not a copy; BoundAction records the original values into
        // it.
        return watchedValues;
    }
}
