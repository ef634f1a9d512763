package com.apptimize;

/** The set of tags the user holds for a tag set. */
public class SegmentSource extends ValueSource {
    public SegmentSource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getTagSets().get(name);
    }
}
