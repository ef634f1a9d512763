/*
 * Builds ValueAccessor objects that read and write a field, found by name through reflection,
 * instead of calling a method. Each get or set looks the field up again on viewType and makes it
 * accessible. A missing field or an access failure becomes UnsupportedApiException.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A value accessor through a named field of the view's class.
 */
public class FieldAccessor {
    public static <T, V> ValueAccessor<T, V> forField(final Class<V> viewType, final Class<?> fieldType, final String fieldName) {
        return new ValueAccessor<T, V>() {
            @Override
            public Class<V> getValueType() {
                // Reports the class the field is declared on, not the field's type.
                return viewType;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                // There is no method behind this accessor, so this always throws and callers must
                // handle NoSuchMethodException.
                throw new NoSuchMethodException(fieldName);
            }

            private Field field() {
                try {
                    // getDeclaredField finds only fields declared directly on viewType, not
                    // inherited ones.
                    Field field = viewType.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException e) {
                    throw new UnsupportedApiException(fieldName, e);
                }
            }

            @Override
            public void setValue(V target, T value) {
                try {
                    // A value of the wrong type makes Field.set throw IllegalArgumentException,
                    // which is not caught here.
                    field().set(target, value);
                } catch (IllegalAccessException e) {
                    throw new UnsupportedApiException(fieldName, e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T getValue(V target) {
                try {
                    // The cast is unchecked, so a type mismatch shows up as ClassCastException
                    // where the caller uses the value.
                    return (T) field().get(target);
                } catch (IllegalAccessException e) {
                    throw new UnsupportedApiException(fieldName, e);
                }
            }
        };
    }
}
