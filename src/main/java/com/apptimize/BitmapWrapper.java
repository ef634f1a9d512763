/*
 * Describes a bitmap drawable as a property value and produces the drawable to apply; equality
 * goes by bitmap identity.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapWrapper extends DrawableWrapper {
    private final BitmapDrawable drawable;

    public BitmapWrapper(DrawableSource source, BitmapDrawable drawable) {
        super(source);
        this.drawable = drawable;
    }

    @Override
    public Drawable createDrawable(DrawableWrapper current) {
        // When a source is present it wins, and its outer drawable is returned.
        if (source != null) {
            return source.getOuter();
        }
        if (current != null && current.config != null) {
            // Wraps the same bitmap in a new drawable that uses the current wrapper's configured
            // resources.
            return new BitmapDrawable(current.config.getResources(), drawable.getBitmap());
        }
        return drawable;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal only when they share the same Bitmap object, not equal pixels;
        // hashCode matches through identityHashCode.
        return o instanceof BitmapWrapper && ((BitmapWrapper) o).drawable.getBitmap() == drawable.getBitmap();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(drawable.getBitmap());
    }
}
