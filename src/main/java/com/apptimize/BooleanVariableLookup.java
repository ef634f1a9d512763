package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableLookup extends Debug2<Boolean> {
    final ApptimizeOptions options;
    final String name;

    BooleanVariableLookup(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {

        final AtomicBoolean result = new AtomicBoolean(false);

        TaskDispatcher.runSync(new BooleanVariableTask(this, result));

        return result.get();
    }
}
