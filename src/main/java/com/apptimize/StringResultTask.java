package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringResultTask extends CompletionCallback {
    final StringResultLookup lookup;
    final AtomicReference<String> result;

    StringResultTask(StringResultLookup lookup, AtomicReference<String> result) {
        this.lookup = lookup;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.manager == null) {
            return;
        }
        result.set(Apptimize.manager.getAppKey());
    }
}
