package com.apptimize;

/**
 * A processing step that runs the given task directly, with no additional work around it.
 */
public class RunnableDispatcher implements Experiment2 {
    public RunnableDispatcher() {
    }

    @Override
    public void preprocess(Operation operation, CompletionCallback task) {
        task.run();
    }

    @Override
    public void postprocess(Operation operation, CompletionCallback task) {
        task.run();
    }
}
