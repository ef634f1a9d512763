/*
 * A setting value holding an Integer, under the numeric id kept by the SettingValue superclass.
 */
package com.apptimize;

public class IntegerSettingValue extends SettingValue {
    private final Integer value;

    public IntegerSettingValue(long id, Integer value) {
        super(id);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
