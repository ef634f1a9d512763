package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableTask extends CompletionCallback {
    final StringVariableWithDefault outer;
    final AtomicReference<String> result;

    StringVariableTask(StringVariableWithDefault outer, AtomicReference<String> result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createString(outer.varName, outer.defaultValue)));
    }
}
