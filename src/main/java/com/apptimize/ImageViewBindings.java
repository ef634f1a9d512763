/*
 * Registers an "image" property for ImageView: values go through the loader's drawable converter
 * and are read and written with getDrawable and setImageDrawable, configured with the loader's
 * resources.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindings {
    public static void register(BindingRegistry registry, ImageManager loader) {
        registry.register(ViewProperty.create("image", null, DrawableBindings.converter(loader),
                new ConfiguredAccessor<ImageView>(new DrawableConfig(loader.getResources()),
                        BaseViewBindings.<Drawable, ImageView>accessor(ImageView.class, ImageView::getDrawable, ImageView::setImageDrawable))));
    }
}
