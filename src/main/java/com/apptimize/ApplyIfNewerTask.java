/*
 * Callback that asks the experiment store to apply an operation against a profile, a base state,
 * enabled ids and an evaluation context, then runs the follow-up callback.
 */
package com.apptimize;

import java.util.Set;

class ApplyIfNewerTask extends CompletionCallback {
    final ExperimentStore store;
    final Operation operation;
    final ProfileSnapshot profile;
    final StateSnapshot base;
    final Set<Long> enabledIds;
    final EvalContext context;
    final CompletionCallback callback;

    ApplyIfNewerTask(ExperimentStore store, Operation operation, ProfileSnapshot profile, StateSnapshot base,
                     Set<Long> enabledIds, EvalContext context, CompletionCallback callback) {
        this.store = store;
        this.operation = operation;
        this.profile = profile;
        this.base = base;
        this.enabledIds = enabledIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        store.applyIfNewer(operation, profile, base, enabledIds, context);
        // The follow-up runs only after applyIfNewer returns normally; if applyIfNewer throws, it
        // is skipped.
        callback.run();
    }
}
