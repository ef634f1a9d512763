/*
 * Shaped like PostedAction: when run, it passes the wrapped action to the owner's runGuarded.
 */
package com.apptimize;

class QueuedAction extends CompletionCallback {
    final ActivityDispatcher owner;
    final CompletionCallback action;

    QueuedAction(ActivityDispatcher owner, CompletionCallback action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        owner.runGuarded(action);
    }
}
