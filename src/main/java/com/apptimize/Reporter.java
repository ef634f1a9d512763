/*
 * Declares an output sink for errors, lines, positioned lines, raw bytes and flushing.
 */
package com.apptimize;

public interface Reporter {
    void reportError(Exception exception);
    void writeLine(String string);
    void writeLineAt(int index, String string);
    void writeBytes(byte[] data);
    void flush();
}
