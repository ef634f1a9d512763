/*
 * Describes a solid color as a property value and produces a ColorDrawable for it, reusing the
 * source's drawable when it already shows that color.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorWrapper extends DrawableWrapper {
    private final int color;

    public ColorWrapper(DrawableSource source, int color) {
        super(source);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public Drawable createDrawable(DrawableWrapper current) {
        // If the source's outer drawable, once unwrapped, is already a ColorDrawable of this
        // color, it is returned as is instead of a new one.
        if (source != null && DrawableSource.unwrap(source.getOuter()) instanceof ColorDrawable
                && ((ColorDrawable) DrawableSource.unwrap(source.getOuter())).getColor() == color) {
            return source.getOuter();
        }
        return new ColorDrawable(color);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both go by the color int alone.
        return o instanceof ColorWrapper && ((ColorWrapper) o).color == color;
    }

    @Override
    public int hashCode() {
        return color;
    }
}
