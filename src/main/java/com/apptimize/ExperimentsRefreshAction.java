/*
 * When run, calls execute on each observer in the task's manager's experimentObservers, one after
 * another in iteration order.
 */
package com.apptimize;

class ExperimentsRefreshAction extends CompletionCallback {
    final ExperimentsRefreshTask task;

    ExperimentsRefreshAction(ExperimentsRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (Task observer : task.manager.experimentObservers) {
            observer.execute();
        }
    }
}
