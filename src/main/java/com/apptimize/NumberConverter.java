/*
 * Converts between JSON numbers and Integer values; an Integer is already a Number, so toJson
 * returns it as is.
 */
package com.apptimize;

public class NumberConverter implements Converter<Number, Integer> {

    @Override
    public Number toJson(final Integer value) {
        return value;
    }

    @Override
    public Integer fromJson(final Number number) {
        // Truncates fractional values, so 3.7 becomes 3.
        return number.intValue();
    }

    @Override
    public Class<Number> getJsonClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
