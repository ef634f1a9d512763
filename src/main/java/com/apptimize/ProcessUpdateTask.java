/*
 * Applies a server update to the experiment store unless the store already holds a newer state for
 * this device.
 */
package com.apptimize;

import java.util.Set;

class ProcessUpdateTask extends CompletionCallback {

    final ExperimentStore store;
    final ServerUpdate update;
    final int sequenceNumber;
    final StateSnapshot state;
    final ProfileSnapshot previousProfile;
    final Set<Long> enabledIds;
    final EvalContext context;

    ProcessUpdateTask(ExperimentStore store, int sequenceNumber, StateSnapshot state, ServerUpdate update, ProfileSnapshot previousProfile, Set<Long> enabledIds, EvalContext context) {
        this.store = store;
        this.sequenceNumber = sequenceNumber;
        this.state = state;
        this.update = update;
        this.previousProfile = previousProfile;
        this.enabledIds = enabledIds;
        this.context = context;
    }

    @Override
    public void run() {
        StateSnapshot current = this.store.getCurrent();
        // The update applies when there is no current state, when the current sequence number is
        // not higher than this one, or when the current identifier is missing or differs from the
        // device's. For example, current 5 with task 7 applies, while current 9 with a matching
        // identifier is skipped.
        if (current == null || current.getHeader().getSequenceNumber() <= this.sequenceNumber || current.getIdentifier() == null || !DeviceInfo.getIdentifier().equals(current.getIdentifier())) {
            // The active state is replaced first, and then the update is processed with a context
            // tied to this sequence number.
            this.store.activeState.update(this.state);
            this.store.processUpdate(this.update, this.previousProfile, this.state, this.enabledIds, this.context.forSequence(this.sequenceNumber));
        }
    }
}
