/*
 * Sets result to whether the named flag in the experiment manager's flags is Boolean.TRUE; a
 * missing or null flag gives false.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureFlagTask extends CompletionCallback {
    final FeatureFlagLookup lookup;
    final AtomicBoolean result;

    FeatureFlagTask(FeatureFlagLookup lookup, AtomicBoolean result) {
        this.lookup = lookup;
        this.result = result;
    }

    @Override
    public void run() {
        // When Apptimize is not callable, result is left untouched and keeps its earlier value.
        if (!Apptimize.isCallable()) {
            return;
        }
        Boolean flag = Apptimize.manager.getExperimentManager().getFlags().get(lookup.name);
        result.set(Boolean.TRUE.equals(flag));
    }
}
