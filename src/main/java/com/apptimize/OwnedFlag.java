package com.apptimize;

class OwnedFlag {
    public volatile boolean initialized = false;
    public Task2 source;

    OwnedFlag(Task2 source) {
        this.source = source;
    }
}
