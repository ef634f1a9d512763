/*
 * Receives changed profile snapshots, with a flag that marks the initial response, and can be
 * reset.
 */
package com.apptimize;

interface ProfileChangeListener {
    void onChanged(boolean initialResponse, ProfileSnapshot snapshot);

    void reset();
}
