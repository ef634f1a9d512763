/*
 * Runs a UserIdTask synchronously and returns what it stored in the shared reference, or null if
 * it stored nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class UserIdLookup extends SafeSupplier<String> {
    @Override
    public String get() {
        final AtomicReference<String> value = new AtomicReference<>(null);
        TaskDispatcher.runSync(new UserIdTask(this, value));
        return value.get();
    }
}
