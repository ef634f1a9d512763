/*
 * Parses a decimal string as a Long; invalid or null text throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements ValueParser<Long> {
    @Override
    public Long parse(final String string) {
        return Long.valueOf(string);
    }
}
