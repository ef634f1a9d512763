/*
 * Builds identity converters for types whose JSON form needs no change.
 */
package com.apptimize;

public class ConverterFactory {
    /** A converter whose JSON form is the value itself. */
    public static <T> Converter<T, T> forType(final Class<T> type) {
        // Both directions return the value unchanged, and both class getters report the given
        // type, so the JSON and value classes always match.
        return new Converter<T, T>() {
            @Override
            public T toJson(T value) {
                return value;
            }

            @Override
            public T fromJson(T value) {
                return value;
            }

            @Override
            public Class<T> getJsonClass() {
                return type;
            }

            @Override
            public Class<T> getValueClass() {
                return type;
            }
        };
    }
}
