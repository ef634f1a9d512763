/*
 * Its value is whatever the context's getKeys() holds under this source's name.
 */
package com.apptimize;

/** A feature flag's state. */
public class FeatureFlagSource extends ValueSource {
    public FeatureFlagSource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getKeys().get(name);
    }
}
