/*
 * A checked exception that carries nothing but a message string.
 */
package com.apptimize;

public class ConditionException extends Exception {
    public ConditionException(String message) {
        super(message);
    }
}
