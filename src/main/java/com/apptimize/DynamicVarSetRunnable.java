package com.apptimize;

final class DynamicVarSetRunnable extends CompletionCallback {
    final DynamicVarSetTask outer;

    DynamicVarSetRunnable(DynamicVarSetTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        Apptimize.registry.put(outer.dynVar.name, outer.value);
    }
}
