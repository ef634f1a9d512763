/*
 * An integer-valued named component that keeps a possibly null Integer and reports its type as the
 * simple class name.
 */
package com.apptimize;

/** A integer variable's value. */
public class IntegerComponent extends NamedComponent {
    private final Integer value;

    public IntegerComponent(String name, Integer value, boolean isDefault, Audience audience, Constraints constraints) {
        super(name, isDefault, audience, constraints);
        this.value = value;
    }

    @Override
    public String getType() {
        // Yields "Integer", which NamedComponent.toJson writes as the "type" field.
        return Integer.class.getSimpleName();
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
