/*
 * Static device helpers: null-tolerant equality, counting and casting utilities, whole-file
 * reading, a model-and-release description, and a settable device id and cache directory kept in
 * static fields.
 */
package com.apptimize;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DeviceInfo {
    private static File cacheDir;

    /**
     * All three equality helpers defer to Objects.equals, so two nulls are equal and null never
     * equals a non-null value.
     */
    public static boolean matches(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Casts every value to type; a value of another type throws ClassCastException, while null
     * values pass through as null.
     */
    public static <T> Map<String, T> castValues(Map<String, Object> map, Class<T> type) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    public static String readFileContents(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads exactly file.length() bytes and decodes them as UTF-8; any failure, including
            // a missing file, gives null.
            return new String(new ReadFullyInputStream(in).readExactly((int) file.length()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String describe() {
        // For example, model X1 with release 13 gives "X1 13".
        return Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    public static String get() {
        return describe();
    }

    public static String getIdentifier() {
        return get();
    }

    private static String deviceId;

    /** This device's id (the installation id setup stores with setDeviceId), or null before setup. */
    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }
}
