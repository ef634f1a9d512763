/*
 * Parses a status line made of a prefix, a three-digit code and an optional space-separated reason
 * phrase into an immutable code and phrase pair. The prefix in encodedStrings[4] puts the code at
 * offset 9, and the one in encodedStrings[3] puts it at offset 4. Each malformed part raises a
 * ProtocolException whose text is a table message followed by the whole input. Checked exceptions
 * leave parse through sneakyThrow, so it declares none.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a numeric code and an optional reason phrase.
 *
 * <p>This class is immutable.
 */
public final class StatusLine {

    /**
     * A null input returns null instead of throwing.
     */
    public static StatusLine parse(String statusLineString) {
        try {
            boolean debug = SafeSupplier.enabled;

            if (statusLineString == null) {
                return null;
            }

            int codeStart = 0;
            boolean matched = false;
            if (statusLineString.startsWith(encodedStrings[4])) {
                // With this prefix, index 8 must hold a space, so the line must be at least 9
                // characters long and the code begins at index 9.
                if (statusLineString.length() < 9 || statusLineString.charAt(8) != ' ') {
                    throw new ProtocolException(encodedStrings[5] + statusLineString);
                }
                codeStart = 9;
                matched = !debug;
            }
            if (!matched) {
                if (statusLineString.startsWith(encodedStrings[3])) {
                    codeStart = 4;
                    matched = !debug;
                }
                if (!matched) {
                    throw new ProtocolException(encodedStrings[6] + statusLineString);
                }
            }

            // At least three characters must follow codeStart. For example, with codeStart 9 the
            // line needs length 12 or more.
            if ((statusLineString.length() < codeStart + 3)) {
                throw new ProtocolException(encodedStrings[2] + statusLineString);
            }

            int code;
            try {
                code = Integer.parseInt(statusLineString.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException(encodedStrings[1] + statusLineString);
            }

            String message = "";
            // Worked example: a 15-character line with codeStart 9 takes the code from indexes 9
            // to 11, requires a space at index 12, and takes the phrase from index 13. A line that
            // ends right after the code gets an empty phrase.
            if (statusLineString.length() > codeStart + 3) {
                if (statusLineString.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(encodedStrings[0] + statusLineString);
                }
                message = statusLineString.substring(codeStart + 4);
            }

            return new StatusLine(code, message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int statusCode;
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }


    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // parse never passes null, so null is only possible through the public constructor. For
        // example, StatusLine(404, "Not Found") prints "404 Not Found".
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Prefixes and exception texts, kept XOR-encoded and decoded once when the class loads
    private static final String[] encodedStrings = decode(new String[] {"", "", "", "", "", "", ""});

    /**
     * Keys cycle by index modulo 5 through 115, 10, 62, 66 and 95. For example, index 2 is XORed
     * with 62.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = decodeChar(chars[i], i);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static char decodeChar(char c, int index) {
        switch (index % 5) {
            case 0:
                return (char) (c ^ 115);
            case 1:
                return (char) (c ^ 10);
            case 2:
                return (char) (c ^ 62);
            case 3:
                return (char) (c ^ 66);
            default:
                return (char) (c ^ 95);
        }
    }
}
