package com.apptimize;

public class Config2 {
    public static boolean debugMode;
    public static boolean loggingEnabled;
    public static boolean verbose;
    public static boolean traceBindings;
}
