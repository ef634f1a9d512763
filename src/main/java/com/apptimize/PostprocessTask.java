package com.apptimize;

final class PostprocessTask extends CompletionCallback {

    final CompletionCallback completionCallback;
    final ListNode<Experiment2> postprocessors;
    final Operation metaData;

    PostprocessTask(ListNode<Experiment2> postprocessors, CompletionCallback completionCallback, Operation metaData) {
        this.postprocessors = postprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (this.postprocessors == null) {
            this.completionCallback.run();
            return;
        }
        this.postprocessors.getValue().postprocess(this.metaData,
                new PostprocessTask(this.postprocessors.getNext(), this.completionCallback, this.metaData));
    }
}
