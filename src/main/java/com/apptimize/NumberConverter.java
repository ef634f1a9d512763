package com.apptimize;

public class NumberConverter implements Converter<Number, Integer> {

    @Override
    public Number encode(final Integer object) {
        return object;
    }

    @Override
    public Integer decode(final Number number) {
        return number.intValue();
    }

    @Override
    public Class<Number> getEncodedClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getDecodedClass() {
        return Integer.class;
    }
}
