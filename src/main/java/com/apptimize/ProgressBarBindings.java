/*
 * Registers three ProgressBar properties with a BindingRegistry: two INT properties converted by
 * NumberConverter, and one BOOLEAN property whose converter comes from ConverterFactory for
 * Boolean. Each is tied to a ProgressBar setter that SetterLookup finds by name. Property and
 * setter names come from the encodedStrings table, which is filled during class initialization
 * before registerBindings can run.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {

    /**
     * Each lookup passes the parameter type matching the category: int.class for the INT
     * properties and boolean.class for the BOOLEAN one.
     */
    public static void registerBindings(BindingRegistry registry) {
        registry.register(ViewProperty.create(
            encodedStrings[0],
            PropertyCategory.INT,
            new NumberConverter(),
            SetterLookup.find(ProgressBar.class, int.class, encodedStrings[4])));

        registry.register(ViewProperty.create(
            encodedStrings[2],
            PropertyCategory.INT,
            new NumberConverter(),
            SetterLookup.find(ProgressBar.class, int.class, encodedStrings[3])));

        registry.register(ViewProperty.create(
            encodedStrings[5],
            PropertyCategory.BOOLEAN,
            ConverterFactory.forType(Boolean.class),
            SetterLookup.find(ProgressBar.class, boolean.class, encodedStrings[1])));
    }

    // Property and method names, kept XOR-encoded and decoded once when the class loads
    private static final String[] encodedStrings = decode(new String[] {"", "", "", "", "", ""});

    /**
     * Keys cycle by index modulo 5 through 4, 40, 64, 57 and 63. For example, index 3 is XORed
     * with 57 and index 8 (8 % 5 = 3) with 57 again.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = decodeChar(chars[i], i);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static char decodeChar(char c, int index) {
        switch (index % 5) {
            case 0:
                return (char) (c ^ 4);
            case 1:
                return (char) (c ^ 40);
            case 2:
                return (char) (c ^ 64);
            case 3:
                return (char) (c ^ 57);
            default:
                return (char) (c ^ 63);
        }
    }
}
