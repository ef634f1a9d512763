/*
 * Converts between groups of up to three bytes and four Base64 characters, using a decode table
 * built once when the class loads. encodeBlock packs the bytes into a 24-bit value and emits one
 * alphabet character per 6 bits, padding with '='. decodeBlock reverses this, reading characters
 * until it meets '=' or has read four.
 */
package com.apptimize;

// Base64 block coding for Base64Stream: three bytes to four characters and back
class Base64Codec {
    private static final byte[] ENCODE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] DECODE_ALPHABET = new byte[128];

    static {
        // Bytes outside the alphabet, whitespace and '=' each get their own negative marker, so
        // they never collide with the values 0 to 63.
        java.util.Arrays.fill(DECODE_ALPHABET, (byte) -9);
        for (int i = 0; i < ENCODE_ALPHABET.length; i++) {
            DECODE_ALPHABET[ENCODE_ALPHABET[i]] = (byte) i;
        }
        DECODE_ALPHABET[' '] = DECODE_ALPHABET['\t'] = DECODE_ALPHABET['\n'] = DECODE_ALPHABET['\r'] = -5;
        DECODE_ALPHABET['='] = -1;
    }

    /**
     * The options are ignored; every caller gets the same table.
     */
    static byte[] alphabetFor(int options) {
        return DECODE_ALPHABET;
    }

    static byte[] encodeBlock(byte[] dest, byte[] source, int length, int options) {
        int bits = (length > 0 ? (source[0] & 0xff) << 16 : 0)
                | (length > 1 ? (source[1] & 0xff) << 8 : 0)
                | (length > 2 ? (source[2] & 0xff) : 0);
        for (int i = 0; i < 4; i++) {
            // Only length + 1 characters carry data, and the rest are '='; for example, the one
            // byte 'M' gives bits 0x4D0000, whose groups 19 and 16 map to "TQ", so the block is
            // "TQ==".
            dest[i] = i <= length ? ENCODE_ALPHABET[(bits >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
        }
        return dest;
    }

    static int decodeBlock(byte[] source, int sourceOffset, byte[] dest, int destOffset, int options) {
        int bits = 0;
        int chars = 0;
        for (int i = 0; i < 4 && source[sourceOffset + i] != '='; i++) {
            bits |= (DECODE_ALPHABET[source[sourceOffset + i]] & 0x3f) << (18 - 6 * i);
            chars++;
        }
        // Each data character beyond the first adds one byte: "TQ==" has 2 characters and yields 1
        // byte, and four characters yield 3.
        int length = chars - 1;
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return length;
    }
}
