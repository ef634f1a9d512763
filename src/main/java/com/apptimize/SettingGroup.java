/*
 * Holds the list of entries as given, without copying, so changes to that list show through
 * getEntries.
 */
package com.apptimize;

import java.util.List;

/** A group of setting entries. */
public class SettingGroup {
    private final List<SettingEntry> entries;

    public SettingGroup(List<SettingEntry> entries) {
        this.entries = entries;
    }

    public List<SettingEntry> getEntries() {
        return entries;
    }
}
