package com.apptimize;

class OwnedFlag {
    public volatile boolean done = false;
    public CompletionCallback task;

    OwnedFlag(CompletionCallback task) {
        this.task = task;
    }
}
