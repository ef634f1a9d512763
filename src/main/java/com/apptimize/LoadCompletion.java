package com.apptimize;

/**
 * The callback of a load made for another process: that process learns of each URI as it completes.
 */
class LoadCompletion extends CompletionCallback {
    @Override
    public void run() {
    }
}
