package com.apptimize;

/**
 * Class to convert CharSequence to String
 */
public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public String encode(final CharSequence charSequence) {
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override
    public CharSequence decode(final String string) {
        return string;
    }

    @Override
    public Class<String> getEncodedClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getDecodedClass() {
        return CharSequence.class;
    }
}
