/*
 * Exposes the deprecated multi-process preferences mode as a constant and keeps the deprecation
 * warning confined here.
 */
package com.apptimize;

import android.content.Context;

public class PreferenceModes {
    @SuppressWarnings("deprecation")
    public static final int MULTI_PROCESS = Context.MODE_MULTI_PROCESS;
}
