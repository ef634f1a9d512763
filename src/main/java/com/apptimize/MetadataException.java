package com.apptimize;

/**
 * Metadata sent by the editor could not be read.
 */
class MetadataException extends Exception {
    /**
     * Metadata.fromJson passes its JSONException here as the cause.
     */
    MetadataException(Throwable cause) {
        super(cause);
    }
}
