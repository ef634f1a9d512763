package com.apptimize;

import java.util.List;

/** A setting whose value is a list of device-targeted settings. */
public class ListSettingValue extends SettingValue {
    private final List<RemoteSetting> value;

    public ListSettingValue(long id, List<RemoteSetting> value) {
        super(id);
        // Keeps the caller's list object itself, so later changes to that list show through
        // getValue.
        this.value = value;
    }

    @Override
    public List<RemoteSetting> getValue() {
        return value;
    }
}
