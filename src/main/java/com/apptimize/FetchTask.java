package com.apptimize;

class FetchTask {
    final LogTag owner;

    FetchTask(LogTag owner) {
        this.owner = owner;
    }
}
