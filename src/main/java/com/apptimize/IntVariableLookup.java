/*
 * Reads an int variable by running IntVariableTask synchronously with this lookup's name, options
 * and default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableLookup extends SafeSupplier<Integer> {
    final ApptimizeOptions options;
    final String varName;
    final int defaultValue;

    IntVariableLookup(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue; this.varName = varName; this.options = options;
    }

    @Override
    public Integer get() {
        // Seeded with the default, so get() returns the default when the task writes nothing.
        final AtomicInteger value = new AtomicInteger(defaultValue);

        TaskDispatcher.runSync(new IntVariableTask(this,
          value));

        return value.get();
    }
}
