/*
 * Wraps a Drawable accessor so views can be read and written as DrawableWrapper values, with a
 * fixed DrawableConfig applied on every write; type and method lookups go straight to the
 * delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ConfiguredAccessor<V extends View> implements ValueAccessor<DrawableWrapper, V> {
    private final static String TAG = ConfiguredAccessor.class.getSimpleName();

    private DrawableConfig config;
    private ValueAccessor<Drawable, V> delegate;

    public ConfiguredAccessor(DrawableConfig config, ValueAccessor<Drawable, V> delegate) {
        this.config = config;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getValueType() {
        return delegate.getValueType();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override
    public void setValue(V target, DrawableWrapper value) {

        // The view's current drawable is wrapped and given the config first, and only then does
        // the new value build its drawable from it, so the result depends on that ordering.
        DrawableWrapper current = getValue(target);
        current.applyConfig(config);
        delegate.setValue(target, value.createDrawable(current));
    }

    @Override
    public DrawableWrapper getValue(V target) {
        // Every read makes a new wrapper through DrawableFactory around whatever drawable the
        // delegate returns.
        return DrawableFactory.create(delegate.getValue(target));
    }
}
