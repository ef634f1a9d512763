package com.apptimize;

/**
 * A Dispatcher implementation that runs the given task directly, with no additional work around it.
 */
public class RunnableDispatcher implements Experiment2 {
    public RunnableDispatcher() {
    }

    @Override
    public void dispatchStart(Operation setting, Task2 task) {
        task.run();
    }

    @Override
    public void dispatchEnd(Operation setting, Task2 task) {
        task.run();
    }
}
