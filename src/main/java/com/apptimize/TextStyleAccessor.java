/*
 * Reads and writes a TextView's typeface style as a Typeface style integer. Writing derives a
 * typeface from the current one with the requested style and applies it. Reading combines the
 * typeface's bold and italic flags with the paint's fake bold and text skew, so simulated styles
 * also count.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TextStyleAccessor implements ValueAccessor<Integer, TextView> {
    /**
     * Name of the TextView method that takes a Typeface and an int; getMethod looks it up by this
     * name.
     */
    private static final String methodName = decode("");

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Class<TextView> getValueType() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return TextView.class.getMethod(
                methodName,
                Typeface.class, int.class);
    }

    @Override
    public void setValue(TextView target, Integer value) {
        // Passing the style again as the second argument lets TextView fake bold or italic when
        // the derived typeface lacks them.
        target.setTypeface(Typeface.create(target.getTypeface(), value), value);
    }

    @Override
    public Integer getValue(TextView target) {
        return computeStyle(target);
    }

    /**
     * Any nonzero skew counts as italic. For example, a non-bold typeface with fake bold paint and
     * skew -0.25 gives BOLD_ITALIC, and a null typeface gives NORMAL whatever the paint says.
     */
    private static int computeStyle(TextView target) {
        boolean hasBold = false;
        boolean hasItalic = false;
        Typeface typeface = target.getTypeface();
        if (typeface == null) return Typeface.NORMAL;
        if (typeface.isBold() || target.getPaint().isFakeBoldText()) {
            hasBold = true;
        }
        if (typeface.isItalic() || target.getPaint().getTextSkewX() != 0F) {
            hasItalic = true;
        }
        if (hasBold == false && hasItalic == false) return Typeface.NORMAL;
        if (hasBold && hasItalic == false) return Typeface.BOLD;
        if (hasBold == false && hasItalic) return Typeface.ITALIC;
        return Typeface.BOLD_ITALIC;
    }
}
