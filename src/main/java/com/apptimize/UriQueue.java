package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the image URIs found in a list of events, each once, in the order found.
 */
class UriQueue {
    private final List<URI> uris = new ArrayList<>();

    synchronized void reset() {
        uris.clear();
    }

    /**
     * The linear contains check keeps each URI once, in the order first found.
     */
    synchronized void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    /**
     * Returns a copy, so callers can iterate while others add.
     */
    synchronized List<URI> getUris() {
        return new ArrayList<>(uris);
    }
}
