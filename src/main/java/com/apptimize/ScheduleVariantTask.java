/*
 * Holds a variant id and, when run, passes an AddOverrideTask that reads the id to
 * TaskDispatcher.runSync.
 */
package com.apptimize;

final class ScheduleVariantTask extends CompletionCallback {
    final Long variantId;

    ScheduleVariantTask(Long id) {
        this.variantId = id;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new AddOverrideTask(this));
    }
}
