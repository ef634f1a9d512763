/*
 * Static getters over a variable's fields. getName and getIdentifier both return the name, and
 * getStringValue and getDetails both return the string value.
 */
package com.apptimize;

// Reads the declared parts of a dynamic variable
class VariableAccessor {
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getIdentifier(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static <T> T getDefault(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getStringValue(ApptimizeVar<?> var) {
        return var.stringValue;
    }

    static String getDetails(ApptimizeVar<?> var) {
        return var.stringValue;
    }
}
