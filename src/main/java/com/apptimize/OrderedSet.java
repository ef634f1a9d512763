/*
 * A TreeSet of strings, so iteration follows natural string order without duplicates, that also
 * keeps a reference to a PollThread.
 */
package com.apptimize;

import java.util.TreeSet;

class OrderedSet extends TreeSet<String> {
    final PollThread pollThread;

    OrderedSet(PollThread pollThread) {
        this.pollThread = pollThread;
    }
}
