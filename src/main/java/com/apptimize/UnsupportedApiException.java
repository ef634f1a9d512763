/*
 * An unchecked exception carrying a message and, optionally, a cause.
 */
package com.apptimize;

public class UnsupportedApiException extends RuntimeException {
    public UnsupportedApiException(String message) {
        super(message);
    }

    public UnsupportedApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
