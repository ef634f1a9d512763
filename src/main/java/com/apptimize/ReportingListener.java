package com.apptimize;

class ReportingListener extends AcceptAllVisitor {
    private FlagProvider enabled;
    private final SettingsBuilder builder;

    public ReportingListener(final SettingsBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accepts(final Parameter parameter) {
        if (enabled.get()) {
            builder.add(parameter.getValue());
        }

        return true;
    }

    static FlagProvider setEnabled(final ReportingListener listener, final FlagProvider enabled) {
        listener.enabled = enabled;
        return enabled;
    }
}
