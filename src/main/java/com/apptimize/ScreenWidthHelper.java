package com.apptimize;

import android.content.res.Configuration;

class ScreenWidthHelper {
    /**
     * Returns the smallest screen width of the given configuration, in dp.
     */
    public static int getSmallestScreenWidthDp(Configuration config) {
        return config.smallestScreenWidthDp;
    }
}
