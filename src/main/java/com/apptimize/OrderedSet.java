package com.apptimize;

import java.util.TreeSet;

class OrderedSet extends TreeSet {
    final PollThread pollThread;

    OrderedSet(PollThread pollThread) {
        this.pollThread = pollThread;
    }
}
