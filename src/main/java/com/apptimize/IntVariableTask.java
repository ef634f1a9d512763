/*
 * Reads an integer variable's value, built from the lookup's name and default, into a shared
 * AtomicInteger so another thread can pick up the result after the task runs.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableTask extends CompletionCallback {
    final IntVariableLookup lookup;
    final AtomicInteger result;

    IntVariableTask(IntVariableLookup lookup, AtomicInteger result) {
        this.lookup = lookup;
        this.result = result;
    }

    @Override
    public void run() {
        // When the SDK is not callable, the AtomicInteger keeps whatever it already held.
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createInteger(lookup.varName, lookup.defaultValue)));
    }
}
