package com.apptimize;

/** A code-block setting: its value is the method to run. */
public class VariablesSettingValue extends SettingValue {
    private final String value;

    public VariablesSettingValue(long id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
