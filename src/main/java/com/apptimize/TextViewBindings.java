/*
 * Registers four TextView properties: the text as a string, the text colors through a
 * color-state-list JSON codec, the text style as a number through its own accessor, and
 * ellipsizing through EllipsizeProperty.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextViewBindings {
    public static void register(BindingRegistry registry) {
        registry.register(ViewProperty.create("text", null, new StringConverter(),
                BaseViewBindings.<CharSequence, TextView>accessor(TextView.class, TextView::getText, TextView::setText)));
        registry.register(ViewProperty.create("textColor", null, new ColorStateListJsonCodec(),
                BaseViewBindings.<ColorStateList, TextView>accessor(TextView.class, TextView::getTextColors, TextView::setTextColor)));
        // Only this property gets a category; the other create calls pass null.
        registry.register(ViewProperty.create("textStyle", PropertyCategory.INT, new NumberConverter(), new TextStyleAccessor()));
        registry.register(EllipsizeProperty.create());
    }
}
