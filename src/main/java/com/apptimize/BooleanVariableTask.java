package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableTask extends CompletionCallback {
    final BooleanVariableLookup outer;
    final AtomicBoolean result;

    BooleanVariableTask(BooleanVariableLookup outer, AtomicBoolean result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        Boolean flag = Apptimize.manager.getExperimentManager().getFlags().get(outer.name);
        result.set(Boolean.TRUE.equals(flag));
    }
}
