/*
 * The wrapper for no drawable: it makes a null drawable, and every instance equals every other
 * with hash 0, so any two compare as the same value.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class EmptyDrawableWrapper extends DrawableWrapper {
    public EmptyDrawableWrapper() {
        super(null);
    }

    @Override
    public Drawable createDrawable(DrawableWrapper current) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmptyDrawableWrapper;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
