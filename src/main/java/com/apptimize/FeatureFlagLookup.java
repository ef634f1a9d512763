/*
 * Evaluates a named flag by running FeatureFlagTask synchronously; the result starts false, so
 * false comes back unless the task sets it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureFlagLookup extends SafeSupplier<Boolean> {
    final ApptimizeOptions options;
    final String name;

    FeatureFlagLookup(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {

        final AtomicBoolean result = new AtomicBoolean(false);

        TaskDispatcher.runSync(new FeatureFlagTask(this, result));

        return result.get();
    }
}
