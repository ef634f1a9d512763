package com.apptimize;

/**
 * The EventReporter's subscription to an Observable.
 */
class ObservableCallback {
    final EventReporter reporter;

    /**
     * The access argument is not kept.
     */
    ObservableCallback(EventReporter reporter, ConstructorAccess access) {
        this.reporter = reporter;
    }
}
