/*
 * Plugs ColorStateList into the color codec. Decoding builds a single-color list from the four
 * components, and encoding reads only the list's default color, so colors for other states are not
 * written.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListJsonCodec extends ColorJsonCodec<ColorStateList> {

    @Override
    protected ColorStateList create(int red, int green, int blue, int alpha) {
        return ColorStateList.valueOf(Color.argb(alpha,red,green,blue));
    }

    @Override
    protected int[] toComponents(ColorStateList value) {
        final int color = value.getDefaultColor();

        return new int[] {
            Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color)
        };
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
