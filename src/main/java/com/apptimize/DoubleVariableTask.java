/*
 * Looks up a double variable by name with a default and stores the answer in the shared reference
 * for the caller to read.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableTask extends CompletionCallback {
    final DoubleVariableLookup lookup;
    final AtomicReference<Double> result;

    DoubleVariableTask(DoubleVariableLookup lookup, AtomicReference<Double> result) {
        this.lookup = lookup;
        this.result = result;
    }

    @Override
    public void run() {
        // If the SDK isn't callable, the reference is left as it was.
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createDouble(lookup.varName, lookup.defaultValue)));
    }
}
