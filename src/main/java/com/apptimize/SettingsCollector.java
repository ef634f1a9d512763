package com.apptimize;

/** Collects the setting values of an update into a builder. */
class SettingsCollector extends AcceptAllVisitor {
    final StoreEventHandler owner;
    final SettingsBuilder builder;

    SettingsCollector(StoreEventHandler owner, SettingsBuilder builder) {
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public boolean accepts(Parameter parameter) {
        // Every parameter is accepted, and its value is added in visit order, null values
        // included.
        builder.add(parameter.getValue());
        return true;
    }
}
