package com.apptimize;

/**
 * A Dispatcher implementation that runs the given task directly, with no additional work around it.
 */
public class RunnableDispatcher implements Experiment2 {
    public RunnableDispatcher() {
    }

    @Override
    public void preprocess(Operation setting, CompletionCallback task) {
        task.run();
    }

    @Override
    public void postprocess(Operation setting, CompletionCallback task) {
        task.run();
    }
}
