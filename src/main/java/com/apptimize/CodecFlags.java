/*
 * Holds one mutable static boolean, false until something sets it.
 */
package com.apptimize;

public class CodecFlags {
    public static boolean flag;
}
