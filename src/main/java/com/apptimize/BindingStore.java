/*
 * Keeps, for each key, a view binding and a list of path-element markers in two parallel maps that
 * are either both weak-keyed or both strong, as the constructor flag says. Every method
 * synchronizes on the store, and the bulk getters return copies so callers can iterate without
 * holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The view binding and the markers kept for each key (Activity, fragment or object); weak keys when asked.
 */
class BindingStore<K> {
    private final Map<K, ViewBinding> bindings;
    private final Map<K, List<PathElement>> markers;

    BindingStore(boolean weakKeys) {
        // With weak keys, an entry disappears once nothing else references its key, such as a
        // finished Activity.
        this.bindings = weakKeys ? new WeakHashMap<K, ViewBinding>() : new HashMap<K, ViewBinding>();
        this.markers = weakKeys ? new WeakHashMap<K, List<PathElement>>() : new HashMap<K, List<PathElement>>();
    }

    synchronized ViewBinding getBinding(K key) {
        return bindings.get(key);
    }

    synchronized void putBinding(K key, ViewBinding binding) {
        bindings.put(key, binding);
    }

    synchronized List<PathElement> getMarkers(K key) {
        return markers.get(key);
    }

    synchronized void putMarkers(K key, List<PathElement> list) {
        markers.put(key, list);
    }

    synchronized void remove(K key) {
        bindings.remove(key);
        // Removing a key clears it from both maps so they stay in step.
        markers.remove(key);
    }

    synchronized Collection<ViewBinding> getBindings() {
        return new ArrayList<>(bindings.values());
    }

    /**
     * Only keys that have a binding are included; a key with markers alone is not.
     */
    synchronized Set<K> keySet() {
        return new java.util.HashSet<>(bindings.keySet());
    }
}
