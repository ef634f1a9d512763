package com.apptimize;

class ExperimentsRefreshAction extends CompletionCallback {
    final ExperimentsRefreshTask outer;

    ExperimentsRefreshAction(ExperimentsRefreshTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.markDirtySources(java.util.Arrays.asList(CustomAttributeKey.CONFIGURATION, CustomAttributeKey.DEVICE, CustomAttributeKey.DERIVED, CustomAttributeKey.NETWORK));
    }
}
