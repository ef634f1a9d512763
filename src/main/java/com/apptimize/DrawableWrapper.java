package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A view's drawable value: compared by what it shows, and made again into a Drawable for a view.
 */
public abstract class DrawableWrapper {
    protected final DrawableSource source;
    /**
     * Stays null until applyConfig is called; it is not set in the constructor.
     */
    protected DrawableConfig config;

    protected DrawableWrapper(DrawableSource source) {
        this.source = source;
    }

    public void applyConfig(DrawableConfig config) {
        this.config = config;
    }

    /** The drawable for this value, made for the view whose current value is {@code current}. */
    public abstract Drawable createDrawable(DrawableWrapper current);
}
