/*
 * A callback that, when run, hands its wrapped action to the owner's runGuarded instead of running
 * it directly.
 */
package com.apptimize;

class PostedAction extends CompletionCallback {
    final ActivityDispatcher owner;
    final CompletionCallback action;

    PostedAction(ActivityDispatcher owner, CompletionCallback action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        owner.runGuarded(action);
    }
}
