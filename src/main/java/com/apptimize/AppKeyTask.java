/*
 * Callback that copies the manager's app key into a shared reference, leaving the reference unset
 * when no manager exists yet.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeyTask extends CompletionCallback {
    final AppKeyLookup lookup;
    final AtomicReference<String> result;

    AppKeyTask(AppKeyLookup lookup, AtomicReference<String> result) {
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
