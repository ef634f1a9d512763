/*
 * A named, typed variable with a default value, whose type string is the simple class name; the
 * factories cover String, Integer and Double, and each leaves stringValue null.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String stringValue;

    /**
     * Package-private, so app code obtains instances only through the factories.
     */
    ApptimizeVar(String name, String type, T defaultValue, String stringValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.stringValue = stringValue;
    }

    static String typeOf(Class<?> valueClass) {
        // For example, typeOf(Integer.class) gives "Integer", not the fully qualified name.
        return valueClass.getSimpleName();
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<>(name, typeOf(String.class), defaultValue, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<>(name, typeOf(Integer.class), defaultValue, null);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<>(name, typeOf(Double.class), defaultValue, null);
    }
}
