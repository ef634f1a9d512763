/*
 * Walks a linked list of update preprocessors for one operation. Each run hands the head
 * preprocessor a new task built for the rest of the list. A null list runs the completion callback
 * instead.
 */
package com.apptimize;

final class PreprocessTask extends CompletionCallback {

    final CompletionCallback completionCallback;
    final ListNode<UpdateHandler> preprocessors;
    final Operation operation;

    PreprocessTask(ListNode<UpdateHandler> preprocessors, CompletionCallback completionCallback, Operation operation) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.operation = operation;
    }

    @Override
    public void run() {
        // A null node marks the end of the chain. For example, with two preprocessors this branch
        // is reached by the third task.
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (!DebugFlags.debug) {
                return;
            }
        }

        this.preprocessors.getValue().preprocess(
                this.operation,
                ExperimentStore.createPreprocessTask(this.operation, this.preprocessors.getNext(), this.completionCallback));
    }
}
