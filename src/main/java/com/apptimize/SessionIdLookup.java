/*
 * Returns the session string that SessionIdTask stores in a null-initialised reference during a
 * synchronous run, or null if none is stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SessionIdLookup extends SafeSupplier<String> {
    @Override
    public String get() {

        final AtomicReference<String> value = new AtomicReference<>(null);
        TaskDispatcher.runSync(new SessionIdTask(this, value));

        return value.get();
    }
}
