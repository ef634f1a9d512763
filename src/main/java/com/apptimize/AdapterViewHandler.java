package com.apptimize;

import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the binding of each AdapterView, so that its recycled children are bound under it.
 */
public class AdapterViewHandler {
    private final ViewBinder binder;
    private final HookContext context;
    /**
     * Weak keys: an AdapterView no longer referenced elsewhere leaves the map along with its
     * binding.
     */
    private final Map<AdapterView<?>, AdapterViewBinding> bindings = new WeakHashMap<>();

    public AdapterViewHandler(ViewBinder binder, HookContext context) {
        this.binder = binder;
        this.context = context;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; attaching the same view again replaces
     * its earlier binding.
     */
    public synchronized void attach(AdapterView<?> view, AdapterViewBinding binding) {
        bindings.put(view, binding);
    }
}
