/*
 * Holds the drawable a view reports, and can unwrap nested platform DrawableWrapper layers down to
 * the innermost one.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** The drawable as the view holds it, and the drawable it wraps. */
public class DrawableSource {
    private final Drawable outer;

    private DrawableSource(Drawable outer) {
        this.outer = outer;
    }

    public static DrawableSource from(Drawable drawable) {
        return new DrawableSource(drawable);
    }

    public static Drawable unwrap(Drawable drawable) {
        Drawable inner = drawable;
        // Stops at the first layer that isn't a wrapper or has no inner drawable, so a null input
        // or an empty wrapper comes back unchanged.
        while (inner instanceof android.graphics.drawable.DrawableWrapper
                && ((android.graphics.drawable.DrawableWrapper) inner).getDrawable() != null) {
            inner = ((android.graphics.drawable.DrawableWrapper) inner).getDrawable();
        }
        return inner;
    }

    public Drawable getOuter() {
        return outer;
    }
}
