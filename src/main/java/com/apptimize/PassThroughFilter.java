package com.apptimize;

class PassThroughFilter extends FilterBase<Value, Value> {
    public PassThroughFilter() {
        super(Value.class, null);
    }

    @Override
    protected Value filter(Value input) {
        return input;
    }

}
