/*
 * Registers the property that every View supports, visibility, read and written as a number. It
 * also supplies accessor, which the other binding classes use to wrap a getter/setter pair as a
 * ValueAccessor built from method references rather than reflection.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class BaseViewBindings {
    public static void register(BindingRegistry registry) {
        registry.register(ViewProperty.create("visibility", PropertyCategory.INT, new NumberConverter(),
                accessor(View.class, View::getVisibility, View::setVisibility)));
    }

    /** A value accessor through a getter and a setter of the view class. */
    static <T, V> ValueAccessor<T, V> accessor(final Class<V> viewType, final Function<V, T> getter, final BiConsumer<V, T> setter) {
        return new ValueAccessor<T, V>() {
            @Override
            public Class<V> getValueType() {
                // Returns the view class passed in, not the type of the value.
                return viewType;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                // No reflective Method stands behind the lambdas, so callers asking for one always
                // get NoSuchMethodException.
                throw new NoSuchMethodException();
            }

            @Override
            public void setValue(V target, T value) {
                setter.accept(target, value);
            }

            @Override
            public T getValue(V target) {
                return getter.apply(target);
            }
        };
    }
}
