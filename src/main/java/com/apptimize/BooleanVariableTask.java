package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableTask extends CompletionCallback {
    final BooleanVariableLookup lookup;
    final AtomicBoolean result;

    BooleanVariableTask(BooleanVariableLookup lookup, AtomicBoolean result) {
        this.lookup = lookup;
        this.result = result;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        Boolean flag = Apptimize.manager.getExperimentManager().getFlags().get(lookup.name);
        result.set(Boolean.TRUE.equals(flag));
    }
}
