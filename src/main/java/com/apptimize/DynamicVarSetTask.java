/*
 * Carries a dynamic variable and its new value; when run, it queues a DynamicVarSetRunnable that
 * reads both fields from this task.
 */
package com.apptimize;

final class DynamicVarSetTask extends CompletionCallback {

    final ApptimizeVar variable;
    final Object value;

    DynamicVarSetTask(ApptimizeVar variable, Object value) {
        this.variable = variable;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new DynamicVarSetRunnable(this));
    }
}
