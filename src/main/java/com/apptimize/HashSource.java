package com.apptimize;

/** A feature flag's state. */
public class HashSource extends ValueSource {
    public HashSource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getKeys().get(name);
    }
}
