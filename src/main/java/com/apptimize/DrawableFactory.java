/*
 * Wraps an Android Drawable in a DrawableWrapper chosen by the concrete type of the drawable
 * underneath. A null drawable gets an empty wrapper. Otherwise the source is taken from the
 * drawable as given, while the type test runs on the unwrapped inner drawable. Bitmap, color and
 * state-list drawables each get a matching wrapper, and any other type raises
 * UnknownDrawableException.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

public class DrawableFactory {
    /**
     * Message for the UnsupportedApiException thrown when a color drawable is met below Honeycomb.
     */
    private static final String unsupportedMessage = decode("");

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static DrawableWrapper create(Drawable d) {
        if (d == null) return new EmptyDrawableWrapper();
        // The source comes from the outer drawable d, but the type checks below use the unwrapped
        // inner drawable.
        DrawableSource source = DrawableSource.from(d);
        Drawable inner = DrawableSource.unwrap(d);

        if (inner instanceof BitmapDrawable) {
            return new BitmapWrapper(source, (BitmapDrawable)inner);
        } else if (inner instanceof ColorDrawable) {
            // ColorDrawable.getColor exists only from API 11 (Honeycomb), so older devices get an
            // exception instead of a wrapper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return new ColorWrapper(source, ((ColorDrawable)inner).getColor());
            } else {
                throw new UnsupportedApiException(
                        unsupportedMessage);
            }
        } else if (inner instanceof StateListDrawable) {
            // The state wrapper starts with an empty list passed alongside the state-list
            // drawable.
            return new StateWrapper(source, (StateListDrawable)inner, new ArrayList<>());
        } else {
            throw new UnknownDrawableException(inner);
        }
    }
}
