/*
 * Visitor that copies each visited parameter's value into a settings builder while its flag
 * provider reports true.
 */
package com.apptimize;

class FilteredSettingsCollector extends AcceptAllVisitor {
    private FlagProvider enabled;
    private final SettingsBuilder builder;

    public FilteredSettingsCollector(final SettingsBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accepts(final Parameter parameter) {
        // enabled must be set through setEnabled first; true is returned either way so the visit
        // goes on.
        if (enabled.get()) {
            builder.add(parameter.getValue());
        }

        return true;
    }

    static FlagProvider setEnabled(final FilteredSettingsCollector collector, final FlagProvider enabled) {
        collector.enabled = enabled;
        return enabled;
    }
}
