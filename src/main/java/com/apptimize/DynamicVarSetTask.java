package com.apptimize;

final class DynamicVarSetTask extends CompletionCallback {

    final ApptimizeVar dynVar;
    final Object value;

    DynamicVarSetTask(ApptimizeVar dynVar, Object value) {
        this.dynVar = dynVar;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new DynamicVarSetRunnable(this));
    }
}
