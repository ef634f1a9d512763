package com.apptimize;

import java.util.Set;

class ApplyIfNewerTask extends CompletionCallback {
    final ExperimentStore outer;
    final Operation operation;
    final ProfileSnapshot profile;
    final StateSnapshot base;
    final Set<Long> enabledIds;
    final EvalContext context;
    final CompletionCallback callback;

    ApplyIfNewerTask(ExperimentStore outer, Operation operation, ProfileSnapshot profile, StateSnapshot base,
                     Set<Long> enabledIds, EvalContext context, CompletionCallback callback) {
        this.outer = outer;
        this.operation = operation;
        this.profile = profile;
        this.base = base;
        this.enabledIds = enabledIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        outer.applyIfNewer(operation, profile, base, enabledIds, context);
        callback.run();
    }
}
