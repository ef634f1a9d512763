/*
 * Gathers the callbacks registered under every request number up to and including this one,
 * removes those entries from the loader's map, and only then runs them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the callbacks of a finished image load, and those of the earlier loads it replaced.
 */
class LoadCallbackRunner extends CompletionCallback {
    final ImageManager loader;
    final int request;

    LoadCallbackRunner(ImageManager loader, int request) {
        this.loader = loader;
        this.request = request;
    }

    @Override
    public void run() {
        List<CompletionCallback> callbacks = new ArrayList<>();
        Iterator<Map.Entry<Integer, List<CompletionCallback>>> it = loader.callbacksByRequest.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException on the entry set;
        // for request 5 with entries 3, 5 and 7, entries 3 and 5 are taken and 7 stays.
        while (it.hasNext()) {
            Map.Entry<Integer, List<CompletionCallback>> entry = it.next();
            if (entry.getKey() <= request) {
                callbacks.addAll(entry.getValue());
                it.remove();
            }
        }
        // Callbacks run after the map walk ends, so one that registers new callbacks does not
        // disturb the iteration above.
        for (CompletionCallback callback : callbacks) {
            callback.run();
        }
    }
}
