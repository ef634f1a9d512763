/*
 * An unchecked exception whose message is the drawable's class name, or null when the drawable is
 * null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class UnknownDrawableException extends RuntimeException {
    public UnknownDrawableException(Drawable drawable) {
        super(drawable == null ? null : drawable.getClass().getName());
    }
}
