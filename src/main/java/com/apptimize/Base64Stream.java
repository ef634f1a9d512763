package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to the wrapped stream, Base64-encoding or -decoding it on the fly
 * depending on the options given in the constructor.
 */
public class Base64Stream extends FilterOutputStream {
    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode("") };
    }

    private boolean passThrough;
    private int options;
    private int bufferPos;
    private int lineLength;
    private boolean breakLines;
    private byte[] buffer;
    private int bufferSize;
    private boolean encoding;
    private byte[] alphabet;
    private byte[] tempBuffer;

    /**
     * Restores an obfuscated string literal.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * @param out     the <tt>OutputStream</tt> to which data will be written.
     * @param options bit flags selecting line breaking and encoding or decoding
     */
    public Base64Stream(OutputStream out, int options) {
        super(out);
        boolean debug = SafeSupplier.enabled;
        this.breakLines = (options & 8) != 0;
        this.encoding = (options & 1) != 0;
        this.bufferSize = this.encoding ? 3 : 4;
        this.buffer = new byte[this.bufferSize];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.tempBuffer = new byte[4];
        this.options = options;
        this.alphabet = Base64Codec.alphabetFor(options);
        if (CompletionCallback.count != 0) {
            SafeSupplier.enabled = !debug;
        }
    }

    /**
     * Writes the byte to the output stream after
     * converting to/from Base64 notation.
     * When encoding, bytes are buffered three
     * at a time before the output stream actually
     * gets a write() call.
     * When decoding, bytes are buffered four
     * at a time.
     *
     * @param value the byte to write
     */
    @Override
    public void write(int value) throws IOException {
        boolean debug = SafeSupplier.enabled;
        if (this.passThrough) {
            this.out.write(value);
            return;
        }

        if (this.encoding) {
            this.buffer[this.bufferPos++] = (byte) value;
            if (this.bufferPos < this.bufferSize) {
                return;
            }

            this.out.write(Base64Codec.encodeBlock(this.tempBuffer, this.buffer, this.bufferSize, this.options));
            this.lineLength += 4;
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write(10);
                this.lineLength = 0;
            }

            this.bufferPos = 0;
            if (!debug) {
                return;
            }
        }

        if (this.alphabet[value & 127] > -5) {
            this.buffer[this.bufferPos++] = (byte) value;
            if (this.bufferPos < this.bufferSize) {
                return;
            }

            int length = Base64Codec.decodeBlock(this.buffer, 0, this.tempBuffer, 0, this.options);
            this.out.write(this.tempBuffer, 0, length);
            this.bufferPos = 0;
            if (!debug) {
                return;
            }
        }

        if (this.alphabet[value & 127] != -5) {
            throw new IOException(strings[0]);
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until <var>length</var>
     * bytes are written.
     *
     * @param bytes  array from which to read bytes
     * @param offset offset for array
     * @param length number of bytes to write
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        boolean debug = SafeSupplier.enabled;
        if (this.passThrough) {
            this.out.write(bytes, offset, length);
            return;
        }

        int index = 0;
        while (index < length) {
            this.write(bytes[offset + index]);
            index++;
            if (debug) {
                break;
            }
        }
    }

    /**
     * Writes out any buffered bytes. Must be called at the end of encoding/decoding.
     *
     * @throws IOException in case of error
     */
    public void finish() throws IOException {
        if (this.bufferPos > 0) {
            if (this.encoding) {
                this.out.write(Base64Codec.encodeBlock(this.tempBuffer, this.buffer, this.bufferPos, this.options));
                this.bufferPos = 0;
                if (!SafeSupplier.enabled) {
                    return;
                }
            }

            throw new IOException(strings[1]);
        }
    }

    /**
     * Writes out any buffered bytes and closes the stream.
     */
    @Override
    public void close() throws IOException {
        try {
            this.finish();
        } finally {
            super.close();
            this.buffer = null;
            this.out = null;
        }
    }
}
