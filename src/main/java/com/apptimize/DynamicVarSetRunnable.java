/*
 * Stores the task's value in Apptimize.registry under the variable's name, and does nothing when
 * the SDK isn't callable.
 */
package com.apptimize;

final class DynamicVarSetRunnable extends CompletionCallback {
    final DynamicVarSetTask setTask;

    DynamicVarSetRunnable(DynamicVarSetTask setTask) {
        this.setTask = setTask;
    }

    @Override
    public void run() {
        if (!Apptimize.isCallable()) {
            return;
        }
        Apptimize.registry.put(setTask.variable.name, setTask.value);
    }
}
