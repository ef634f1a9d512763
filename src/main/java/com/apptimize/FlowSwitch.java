/*
 * A single public static boolean, false until something assigns it.
 */
package com.apptimize;

public class FlowSwitch {
    public static boolean flag;
}
