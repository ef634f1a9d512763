package com.apptimize;

class ThreadSnapshot {
    final String prefix;
    final String suffix;

    ThreadSnapshot(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }
}
