package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableTask extends CompletionCallback {
    final DoubleVariableLookup outer;
    final AtomicReference<Double> result;

    DoubleVariableTask(DoubleVariableLookup outer, AtomicReference<Double> result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        result.set(Apptimize.manager.getVariableValue(ApptimizeVar.createDouble(outer.varName, outer.defaultValue)));
    }
}
