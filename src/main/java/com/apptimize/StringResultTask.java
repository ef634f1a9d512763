package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringResultTask extends CompletionCallback {
    final StringResultLookup outer;
    final AtomicReference<String> result;

    StringResultTask(StringResultLookup outer, AtomicReference<String> result) {
        this.outer = outer;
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
