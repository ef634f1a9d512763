/*
 * Reads a string variable by running StringVariableTask synchronously with this lookup's name,
 * options and default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableWithDefault extends SafeSupplier<String> {
    final ApptimizeOptions options;
    final String varName;
    final String defaultValue;

    StringVariableWithDefault(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue; this.varName = varName; this.options = options;
    }

    @Override
    public String get() {

        // Seeded with the default, so get() returns the default, possibly null, when the task
        // writes nothing.
        final AtomicReference<String> value = new AtomicReference<>(defaultValue);

        TaskDispatcher.runSync(new StringVariableTask(this,
          value));

        return value.get();
    }
}
