/*
 * Unchecked exception that carries only a message, for configuration problems.
 */
package com.apptimize;

public class ApptimizeConfigException extends RuntimeException {
    public ApptimizeConfigException(String message) {
        super(message);
    }
}
