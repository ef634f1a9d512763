/*
 * Builds a reflective accessor that writes through the public setter setterName(valueType) on
 * viewType and reads through a matching public getter. Both methods are looked up again on every
 * call. Reflection failures come back as UnsupportedApiException naming the setter.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A value accessor through a named setter and the no-argument getter that returns the same type and whose
 * name ends like the setter's.
 */
public class SetterLookup {
    public static <T, V> ValueAccessor<T, V> find(final Class<V> viewType, final Class<?> valueType, final String setterName) {
        return new ValueAccessor<T, V>() {
            @Override
            public Class<V> getValueType() {
                return viewType;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                return viewType.getMethod(setterName, valueType);
            }

            @Override
            public void setValue(V target, T value) {
                try {
                    getMethod().invoke(target, value);
                } catch (ReflectiveOperationException e) {
                    throw new UnsupportedApiException(setterName, e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T getValue(V target) {
                try {
                    return (T) getter().invoke(target);
                } catch (ReflectiveOperationException e) {
                    throw new UnsupportedApiException(setterName, e);
                }
            }

            private Method getter() throws NoSuchMethodException {
                Method setter = getMethod();
                // The suffix drops the first three characters, so setText gives Text and getText
                // matches. Math.min keeps a name shorter than three characters from throwing; it
                // leaves an empty suffix, which every name ends with.
                String suffix = setter.getName().substring(Math.min(3, setter.getName().length()));
                for (Method m : viewType.getMethods()) {
                    // The first match in getMethods order is taken, and that order is unspecified
                    // when several methods qualify.
                    if (m.getParameterTypes().length == 0 && m.getReturnType() == valueType
                            && !m.getName().equals(setter.getName()) && m.getName().endsWith(suffix)) {
                        return m;
                    }
                }
                throw new NoSuchMethodException(setterName);
            }
        };
    }
}
