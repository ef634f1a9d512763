package com.apptimize;

/**
 * A processing step that runs the given task directly, with no additional work around it.
 */
public class PassThroughProcessor implements UpdateHandler {
    public PassThroughProcessor() {
    }

    /**
     * Runs the task at once on the caller's thread without looking at the operation.
     */
    @Override
    public void preprocess(Operation operation, CompletionCallback task) {
        task.run();
    }

    @Override
    public void postprocess(Operation operation, CompletionCallback task) {
        task.run();
    }
}
