/*
 * Checks three readiness conditions in turn and writes false into a caller-supplied flag at the
 * first one that fails. When all pass, the flag keeps whatever value the caller put in it, so that
 * initial value stands for ready.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clears the given flag when Apptimize is not ready.
 */
final class IsReadyTask extends CompletionCallback {

    final AtomicBoolean returnValue;

    IsReadyTask(AtomicBoolean returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {

        if (!StartupState.isStarted()) {
            returnValue.set(false);
            return;
        }

        // A null call guard counts as no objection; only a present guard whose isSendable returns
        // false fails this check.
        if ((Apptimize.callGuard != null) && (!(Apptimize.callGuard.isSendable()))) {
            returnValue.set(false);
            return;
        }

        if (StartupState.isPaused()) {
            returnValue.set(false);
            return;
        }

    }
}
