/*
 * Builds a string variable from the task's name and default, looks up its value through the
 * manager and stores it in the caller's shared reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableTask extends CompletionCallback {
    final StringVariableWithDefault variable;
    final AtomicReference<String> result;

    StringVariableTask(StringVariableWithDefault variable, AtomicReference<String> result) {
        this.variable = variable;
        this.result = result;
    }

    @Override
    public void run() {
        // When the library is not callable, this returns without setting the reference, so the
        // caller keeps its initial value.
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createString(variable.varName, variable.defaultValue)));
    }
}
