package com.apptimize;

/**
 * Static entry point that forwards to {@link Apptimize}.
 */
public class ApptimizeShim {

    public static void start() {
        Apptimize.onShimStart();
    }

}
