package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableTask extends CompletionCallback {
    final IntVariableLookup outer;
    final AtomicInteger result;

    IntVariableTask(IntVariableLookup outer, AtomicInteger result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createInteger(outer.varName, outer.defaultValue)));
    }
}
