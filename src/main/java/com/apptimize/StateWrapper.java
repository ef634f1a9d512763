/*
 * Wraps a StateListDrawable. createDrawable ignores its argument and returns the source's outer
 * drawable when a source is set, or else the wrapped one. Equality and hash go by the identity of
 * the wrapped drawable, so two wrappers of one drawable are equal.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

public class StateWrapper extends DrawableWrapper {
    private final StateListDrawable drawable;
    private final List<DrawableWrapper> states;

    public StateWrapper(DrawableSource source, StateListDrawable drawable, List<DrawableWrapper> states) {
        super(source);
        this.drawable = drawable;
        this.states = states;
    }

    @Override
    public Drawable createDrawable(DrawableWrapper current) {
        return source != null ? source.getOuter() : drawable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateWrapper && ((StateWrapper) o).drawable == drawable;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(drawable);
    }
}
