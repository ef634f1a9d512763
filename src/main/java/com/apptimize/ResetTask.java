package com.apptimize;

/**
 * Puts the views' own values back and binds every holder again to the experiment manager's state, as a refresh
 * does: whatever the editor showed is gone.
 */
class ResetTask extends RefreshTask {

    /**
     * Always clears the applied values before rebinding.
     */
    ResetTask(ViewBindingManager owner) {
        super(owner, true);
    }
}
