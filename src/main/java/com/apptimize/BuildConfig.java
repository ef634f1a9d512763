package com.apptimize;

public class BuildConfig {
    public static boolean BUILD_AS_AAR;
}
