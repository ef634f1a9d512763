/*
 * A map with "status" and "description" entries that keeps a reference to the PollThread it was
 * built with.
 */
package com.apptimize;

import java.util.HashMap;

class HangEvent extends HashMap<String, Object> {
    final PollThread pollThread;

    HangEvent(PollThread pollThread, String status, String description) {
        this.pollThread = pollThread;
        put("status", status);
        put("description", description);
    }
}
