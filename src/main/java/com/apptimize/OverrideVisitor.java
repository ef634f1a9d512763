package com.apptimize;

class OverrideVisitor extends FilterVisitor {
    OverrideVisitor(OverrideCollector recorder) {
        super(recorder);
    }
}
