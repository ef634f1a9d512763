package com.apptimize;

class ReportingListener extends AcceptAllVisitor {
    private FlagProvider enabled;
    private final SettingsBuilder reporter;

    public ReportingListener(final SettingsBuilder reporter) {
        this.reporter = reporter;
    }

    @Override
    public boolean accepts(final Parameter parameter) {
        if (enabled.get()) {
            reporter.add(parameter.getValue());
        }

        return true;
    }

    static FlagProvider setEnabled(final ReportingListener listener, final FlagProvider enabled) {
        listener.enabled = enabled;
        return enabled;
    }
}
