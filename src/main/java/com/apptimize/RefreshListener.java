/*
 * Holds a reference to its RefreshController and nothing else.
 */
package com.apptimize;

class RefreshListener {
    final RefreshController parent;

    RefreshListener(RefreshController parent) {
        this.parent = parent;
    }
}
