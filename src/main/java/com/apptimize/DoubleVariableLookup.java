/*
 * Reads a double variable by running DoubleVariableTask synchronously with this lookup's name,
 * options and default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableLookup extends SafeSupplier<Double> {
    final ApptimizeOptions options;
    final String varName;
    final double defaultValue;

    DoubleVariableLookup(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue; this.varName = varName; this.options = options;
    }

    @Override
    public Double get() {
        // Seeded with the default, so get() returns the default when the task writes nothing.
        final AtomicReference<Double> value = new AtomicReference<>(defaultValue);

        TaskDispatcher.runSync(new DoubleVariableTask(this,
          value));

        return value.get();
    }
}
