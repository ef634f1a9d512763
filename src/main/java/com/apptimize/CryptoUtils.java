/*
 * Helpers for order-independent Adler-32 checksums, stream reading and UTF-8 encoding, plus
 * one-shot public-key encryption with Base64 output. The checksum methods turn their inputs into
 * strings and sort them before feeding bytes in, so equal contents give equal checksums whatever
 * the iteration order.
 */
package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;

import javax.crypto.Cipher;

/** Checksums, byte reading and public-key encryption helpers. */
public class CryptoUtils {
    private static final String PUBLIC_KEY = "";
    private static final String KEY_ALGORITHM = "";
    private static final String CIPHER = "";

    /**
     * Feeds the eight bytes of the long, lowest byte first; for 0x0102 that is 0x02, 0x01, then
     * six zero bytes.
     */
    public static void updateChecksum(Adler32 checksum, long value) {
        for (int i = 0; i < 8; i++) {
            checksum.update((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /** A checksum over the entries of the map, independent of its iteration order. */
    public static long mapChecksum(Map<?, ?> map) {
        Adler32 checksum = new Adler32();
        // Keys are compared as strings, so two keys with the same String.valueOf, such as 1 and
        // "1", keep only one of their values.
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        // Each key's bytes are followed by its value's bytes, in sorted key order.
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            checksum.update(toBytes(entry.getKey()));
            checksum.update(toBytes(entry.getValue()));
        }
        return checksum.getValue();
    }

    /** A checksum over the elements of the collection, independent of their order. */
    public static long checksumOf(Collection<?> values) {
        Adler32 checksum = new Adler32();
        // A set, so repeated values count once: [a, a, b] checksums the same as [a, b].
        TreeSet<String> sorted = new TreeSet<>();
        for (Object value : values) {
            sorted.add(String.valueOf(value));
        }
        for (String value : sorted) {
            checksum.update(toBytes(value));
        }
        return checksum.getValue();
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until end of stream; the stream is left open for the caller to
        // close.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return readAll(in);
    }

    /** Encrypts with the library's public key (Base64 out); "" when the key can't be used. */
    public static String encryptWithPublicKey(String plainText) {
        // Any failure along the way, from an unknown algorithm to a bad key or a cipher error,
        // returns the empty string instead of throwing.
        try {
            PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(toBytes(plainText)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
