/*
 * A setting value with an id and a Double, returned as given by getValue.
 */
package com.apptimize;

public class DoubleSettingValue extends SettingValue {
    private final Double value;

    public DoubleSettingValue(long id, Double value) {
        super(id);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
