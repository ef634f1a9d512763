package com.apptimize;

class OverrideVisitor extends FilterVisitor {
    OverrideVisitor(EventRecorder recorder) {
        super(recorder);
    }
}
