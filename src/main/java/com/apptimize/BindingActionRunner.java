package com.apptimize;

/**
 * Runs the actions of the bound views for the ViewBindingManager.
 */
public class BindingActionRunner {
    final ViewBindingManager owner;

    BindingActionRunner(ViewBindingManager owner) {
        this.owner = owner;
    }

    public void execute(CompletionCallback action) {
        // Each action is handed to SafeRunner under the manager's log tag.
        SafeRunner.run(ViewBindingManager.TAG, action);
    }
}
