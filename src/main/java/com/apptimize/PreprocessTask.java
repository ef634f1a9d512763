package com.apptimize;

final class PreprocessTask extends CompletionCallback {

    final CompletionCallback completionCallback;
    final ListNode preprocessors;
    final Operation metaData;

    PreprocessTask(ListNode preprocessors, CompletionCallback completionCallback, Operation metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (!DebugFlags.debug) {
                return;
            }
        }

        ((Experiment2)this.preprocessors.getValue()).preprocess(
                this.metaData,
                ExperimentStore.createLoadTask(this.metaData, this.preprocessors.getNext(), this.completionCallback));
    }
}
