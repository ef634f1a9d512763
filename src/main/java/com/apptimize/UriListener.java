package com.apptimize;

import java.net.URI;

/**
 * Fetches the images whose URIs only it can resolve (the editor session), and says whether it is active.
 */
interface UriListener {
    void onPreFetch(URI uri);

    boolean isActive();
}
