/*
 * Builds the ellipsize view property, reading and writing a TextView's ellipsize through its
 * getter and setter and converting the TruncateAt value to and from an integer.
 */
package com.apptimize;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * A TextView's ellipsize setting, in JSON as the ordinal of its {@link TextUtils.TruncateAt} (or none).
 */
public class EllipsizeProperty {
    public static final String TAG = EllipsizeProperty.class.getSimpleName();

    static ViewProperty<Number, TextUtils.TruncateAt, TextView> create() {
        return ViewProperty.create("ellipsize", PropertyCategory.INT, new Converter<Number, TextUtils.TruncateAt>() {
            @Override
            public Number toJson(TextUtils.TruncateAt value) {
                // No ellipsize (null) is written as Integer.MAX_VALUE.
                return value == null ? Integer.MAX_VALUE : value.ordinal();
            }

            @Override
            public TextUtils.TruncateAt fromJson(Number value) {
                int ordinal = value.intValue();
                // Any number outside 0 to values().length - 1 reads back as null, so MAX_VALUE
                // round-trips to no ellipsize; intValue truncates fractions, so 1.9 reads as
                // ordinal 1.
                return ordinal >= 0 && ordinal < TextUtils.TruncateAt.values().length ? TextUtils.TruncateAt.values()[ordinal] : null;
            }

            @Override
            public Class<Number> getJsonClass() {
                return Number.class;
            }

            @Override
            public Class<TextUtils.TruncateAt> getValueClass() {
                return TextUtils.TruncateAt.class;
            }
        }, BaseViewBindings.<TextUtils.TruncateAt, TextView>accessor(TextView.class, TextView::getEllipsize, TextView::setEllipsize));
    }
}
