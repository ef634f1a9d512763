/*
 * Two global static switches, both false until code sets them.
 */
package com.apptimize;

public class DebugFlags {
    public static boolean enabled;
    public static boolean debug;
}
