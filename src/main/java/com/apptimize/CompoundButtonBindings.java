/*
 * Registers a boolean "checked" property for CompoundButton views, read with isChecked and written
 * with setChecked through BaseViewBindings.accessor.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CompoundButtonBindings {
    public static void register(BindingRegistry registry) {
        registry.register(ViewProperty.create("checked", PropertyCategory.BOOLEAN, ConverterFactory.forType(Boolean.class),
                BaseViewBindings.<Boolean, CompoundButton>accessor(CompoundButton.class, CompoundButton::isChecked, CompoundButton::setChecked)));
    }
}
