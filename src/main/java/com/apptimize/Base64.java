/*
 * Decodes a Base64 string with the Android platform decoder and reports malformed input as a
 * checked IOException instead of an unchecked exception.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Base64 decoding of strings.
 */
class Base64 {
    static byte[] decode(String value) throws IOException {
        try {
            return android.util.Base64.decode(value, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
