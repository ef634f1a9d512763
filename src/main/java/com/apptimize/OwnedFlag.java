package com.apptimize;

class OwnedFlag {
    public volatile boolean initialized = false;
    public CompletionCallback source;

    OwnedFlag(CompletionCallback source) {
        this.source = source;
    }
}
