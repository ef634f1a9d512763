/*
 * Holds only a reference to its owning TagSetRegistry.
 */
package com.apptimize;

class FetchTask {
    final TagSetRegistry owner;

    FetchTask(TagSetRegistry owner) {
        this.owner = owner;
    }
}
