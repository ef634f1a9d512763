/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

public class MissingValueException extends Exception {
    public MissingValueException(String message) {
        super(message);
    }
}
