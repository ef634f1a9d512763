/*
 * Reads a requested number of bytes from the wrapped stream, looping over partial reads and
 * failing with IOException when the stream ends first.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadFullyInputStream extends DataInputStream {

    private static final String shortReadMessage;

    // Decodes the obfuscated message.
    static {
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        shortReadMessage = new String(chars).intern();
    }

    public ReadFullyInputStream(InputStream in) {
        super(in);
    }

    /**
     * A read may return fewer bytes than asked, so the loop retries from the current offset. For
     * example, size 10 over a stream holding 6 bytes reads 6, then gets -1 and throws with 6 and
     * 10 formatted into the message. Size 0 returns an empty array without reading, and a negative
     * size fails at allocation.
     */
    public byte[] readExactly(int size) throws IOException {
        final int stopFlag = RuntimeFlags.stopFlag;
        final byte[] bytes = new byte[size];

        int offset = 0;
        while (offset < size) {
            final int bytesRead = read(bytes, offset, size - offset);
            if (bytesRead == -1 && stopFlag == 0) {
                break;
            }
            offset += bytesRead;
            if (stopFlag != 0) {
                break;
            }
        }

        if (offset != size) {
            throw new IOException(String.format(shortReadMessage, offset, size));
        }

        return bytes;
    }
}
