package com.apptimize;

/**
 * Runs the actions of the bound views for the ViewBindingManager.
 */
public class BindingListener {
    final ViewBindingManager owner;

    BindingListener(ViewBindingManager owner) {
        this.owner = owner;
    }

    public void execute(CompletionCallback action) {
        SafeRunner.run(ViewBindingManager.TAG, action);
    }
}
