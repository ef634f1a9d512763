/*
 * Keeps named tag sets and fetch-completion listeners behind the object's lock. Readers get
 * copies, listeners run outside the lock, and both update steps simply continue by running their
 * callback.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The tag sets that fetches report; a store update step, and the listeners run when a fetch completes
class TagSetRegistry implements UpdateHandler {
    /**
     * Both tags hold the same text, the class's simple name.
     */
    static final String FETCH = TagSetRegistry.class.getSimpleName();
    static final String EVALUATION = TagSetRegistry.class.getSimpleName();

    private final Map<String, Set<String>> tagSets = new HashMap<>();
    private final List<CompletionCallback> requestListeners = new ArrayList<>();

    synchronized void addTags(String name, Set<String> tags) {
        // Adding a name twice keeps only the latest set, and the given set is stored as it is.
        tagSets.put(name, tags);
    }

    synchronized Map<String, Set<String>> getTagSets() {
        // The returned map is a copy, so callers can iterate it while others add; the sets inside
        // are shared.
        return new HashMap<>(tagSets);
    }

    TagSetProvider getTagSetProvider() {
        return new TagSetProvider(this);
    }

    synchronized void addRequestListener(CompletionCallback listener) {
        requestListeners.add(listener);
    }

    void notifyComplete(CompletionCallback callback) {
        List<CompletionCallback> listeners;
        // Copies the listeners under the lock and runs them unlocked. A listener can therefore add
        // listeners without a ConcurrentModificationException, and the new ones wait for the next
        // completion.
        synchronized (this) {
            listeners = new ArrayList<>(requestListeners);
        }
        for (CompletionCallback listener : listeners) {
            listener.run();
        }
        // The given callback runs last, after every listener.
        callback.run();
    }

    @Override
    public void preprocess(Operation operation, CompletionCallback callback) {
        callback.run();
    }

    @Override
    public void postprocess(Operation operation, CompletionCallback callback) {
        callback.run();
    }
}
