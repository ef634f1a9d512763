/*
 * Registers a textSize binding for TextViews with the binding registry.
 */
package com.apptimize;

import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

public class ResourceBindings {
    /** Dimensions in sp or dp, scaled with the app's display metrics. */
    public static void register(BindingRegistry registry, Resources resources) {
        // The getter returns pixels and the setter writes with COMPLEX_UNIT_PX, so both work in
        // pixels and any density scaling is left to the converter passed alongside.
        registry.register(ViewProperty.create("textSize", PropertyCategory.INT, DensityConverter.fromScaledDensity(resources),
                BaseViewBindings.<Number, TextView>accessor(TextView.class, TextView::getTextSize,
                        (view, px) -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px.floatValue()))));
    }
}
