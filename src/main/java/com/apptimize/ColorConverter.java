/*
 * Converts between packed Android color ints and their four separate channels, as the Integer
 * specialisation of ColorJsonCodec.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorConverter extends ColorJsonCodec<Integer> {

    @Override
    protected Integer create(int r, int g, int b, int a) {
        // Parameters arrive as r, g, b, a but Color.argb takes alpha first, so (10, 20, 30, 255)
        // packs to the opaque int 0xFF0A141E.
        return Color.argb(a, r, g, b);
    }

    @Override
    protected int[] toComponents(Integer value) {
        boolean flag = FlowSwitch.flag;
        // Channels come out in the order red, green, blue, alpha, matching create's parameters, so
        // passing them back in that order rebuilds the same int.
        int[] components = new int[] { Color.red(value), Color.green(value), Color.blue(value), Color.alpha(value) };
        if (CompletionCallback.flowCounter != 0) {
            FlowSwitch.flag = !flag;
        }
        return components;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
