/*
 * Runs a linked list of UpdateHandlers over one operation, one handler at a time, and then runs
 * the final completion callback.
 */
package com.apptimize;

final class PostprocessTask extends CompletionCallback {

    final CompletionCallback completionCallback;
    final ListNode<UpdateHandler> postprocessors;
    final Operation operation;

    PostprocessTask(ListNode<UpdateHandler> postprocessors, CompletionCallback completionCallback, Operation operation) {
        this.postprocessors = postprocessors;
        this.completionCallback = completionCallback;
        this.operation = operation;
    }

    @Override
    public void run() {
        // A null node marks the end of the chain, or an empty chain, and only then does the
        // completion callback run.
        if (this.postprocessors == null) {
            this.completionCallback.run();
            return;
        }
        // Each handler gets a task for the rest of the list as its continuation, so the next
        // handler starts only when this one runs that task.
        this.postprocessors.getValue().postprocess(this.operation,
                new PostprocessTask(this.postprocessors.getNext(), this.completionCallback, this.operation));
    }
}
