package com.apptimize;

class ExperimentsRefreshAction extends CompletionCallback {
    final ExperimentsRefreshTask outer;

    ExperimentsRefreshAction(ExperimentsRefreshTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (Task observer : outer.outer.experimentObservers) {
            observer.execute();
        }
    }
}
