package com.apptimize;

/**
 * Gives the address that the editor's message channel connects to.
 */
interface ConfigSource {
    String getEndpoint();
}
