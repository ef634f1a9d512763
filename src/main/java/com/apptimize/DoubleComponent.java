/*
 * A named component holding a Double; getType returns "Double", and getValue returns the value as
 * given, null included.
 */
package com.apptimize;

/** A double variable's value. */
public class DoubleComponent extends NamedComponent {
    private final Double value;

    public DoubleComponent(String name, Double value, boolean isDefault, Audience audience, Constraints constraints) {
        super(name, isDefault, audience, constraints);
        this.value = value;
    }

    @Override
    public String getType() {
        return Double.class.getSimpleName();
    }

    @Override
    public Double getValue() {
        return value;
    }
}
