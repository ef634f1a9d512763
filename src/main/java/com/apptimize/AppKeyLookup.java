/*
 * Returns the string AppKeyTask stores in a null-initialised reference during a synchronous
 * TaskDispatcher run, or null if it stores none.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeyLookup extends SafeSupplier<String> {
    @Override
    public String get() {

        final AtomicReference<String> value = new AtomicReference<>(null);

        TaskDispatcher.runSync(new AppKeyTask(this,
          value));

        return value.get();
    }
}
