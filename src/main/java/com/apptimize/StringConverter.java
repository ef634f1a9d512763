/*
 * Converts between JSON strings and CharSequence values.
 */
package com.apptimize;

/**
 * Class to convert CharSequence to String
 */
public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public String toJson(final CharSequence charSequence) {
        // Null maps to an empty string, so a null value reads back as empty rather than null.
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override
    public CharSequence fromJson(final String string) {
        // A String is already a CharSequence, so it is returned unchanged.
        return string;
    }

    @Override
    public Class<String> getJsonClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueClass() {
        return CharSequence.class;
    }
}
