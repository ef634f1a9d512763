package com.apptimize;

/** The recorded history entries (a list of maps). */
public class BucketSource extends ValueSource {
    public BucketSource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getHistory();
    }
}
