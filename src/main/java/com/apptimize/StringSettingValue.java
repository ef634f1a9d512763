/*
 * A setting value with an id that holds and returns one string.
 */
package com.apptimize;

public class StringSettingValue extends SettingValue {
    private final String value;

    public StringSettingValue(long id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
