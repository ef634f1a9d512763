/*
 * Pairs a trigger name with the callback to run for it, both fixed at construction.
 */
package com.apptimize;

public class TriggerRule {
    private final String trigger;
    private final CompletionCallback action;

    TriggerRule(String trigger, CompletionCallback action) {
        this.trigger = trigger;
        this.action = action;
    }

    public String getTrigger() {
        return trigger;
    }

    public CompletionCallback getAction() {
        return action;
    }
}
