package com.apptimize;

/** Collects the setting values of an update into a builder. */
class CallbackAdapter extends AcceptAllVisitor {
    final StoreEventHandler owner;
    final SettingsBuilder builder;

    CallbackAdapter(StoreEventHandler owner, SettingsBuilder builder) {
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public boolean accepts(Parameter parameter) {
        builder.add(parameter.getValue());
        return true;
    }
}
