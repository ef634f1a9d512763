package com.apptimize;

/** A step run before and after an update is applied; each step calls its callback when done. */
public interface UpdateHandler {
    void preprocess(Operation operation, CompletionCallback callback);

    void postprocess(Operation operation, CompletionCallback callback);
}
