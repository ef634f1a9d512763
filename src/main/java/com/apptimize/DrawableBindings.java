/*
 * Registers a view background property whose values convert between JSON and DrawableWrapper,
 * reading and setting backgrounds through View's getter and setter with the app's resources
 * attached.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableBindings {
    public static void register(BindingRegistry registry, Resources resources, ImageManager loader) {
        registry.register(ViewProperty.create("background", null, converter(loader),
                new ConfiguredAccessor<View>(new DrawableConfig(resources),
                        BaseViewBindings.<Drawable, View>accessor(View.class, View::getBackground, View::setBackground))));
    }

    /**
     * Drawable values in JSON: a colour object, the URI of a loaded image, or (for the views' own values) the
     * wrapper itself.
     */
    static Converter<Object, DrawableWrapper> converter(final ImageManager loader) {
        return new Converter<Object, DrawableWrapper>() {
            @Override
            public Object toJson(DrawableWrapper value) {
                return value;
            }

            @Override
            public DrawableWrapper fromJson(Object value) throws JSONException {
                if (value instanceof DrawableWrapper) {
                    return (DrawableWrapper) value;
                }
                // A JSON object is read as a colour by ColorConverter and wrapped.
                if (value instanceof JSONObject) {
                    return new ColorWrapper(null, new ColorConverter().fromJson((JSONObject) value));
                }
                // Anything else is taken as a URI string and looked up among the drawables the
                // loader already holds; a malformed string makes URI.create throw
                // IllegalArgumentException rather than JSONException.
                Drawable drawable = loader.drawablesByUri.get(URI.create(String.valueOf(value)));
                // Only bitmap drawables are accepted; a missing entry (null) or any other drawable
                // type ends in UnknownDrawableException.
                if (drawable instanceof BitmapDrawable) {
                    return new BitmapWrapper(null, (BitmapDrawable) drawable);
                }
                throw new UnknownDrawableException(drawable);
            }

            @Override
            public Class<Object> getJsonClass() {
                return Object.class;
            }

            @Override
            public Class<DrawableWrapper> getValueClass() {
                return DrawableWrapper.class;
            }
        };
    }
}
