package com.apptimize;

/**
 * Told by the experiment manager that its state changed: the views are bound again to the new state.
 */
class ExperimentStateListener implements Task {
    final ViewBindingManager owner;

    /**
     * The second argument is ignored; only the owner is kept.
     */
    ExperimentStateListener(ViewBindingManager owner, Object unused) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        ViewBindingManager.scheduleRefresh(owner, true);
    }
}
