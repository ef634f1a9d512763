package com.apptimize;

/**
 * Tells the editor the current configurations whenever the experiments change.
 */
class ConfigObserver implements Task {
    final EventReporter reporter;

    /**
     * access is only a marker and is not stored.
     */
    ConfigObserver(EventReporter reporter, ConstructorAccess access) {
        this.reporter = reporter;
    }

    @Override
    public void execute() {
        reporter.reportConfigs();
    }
}
