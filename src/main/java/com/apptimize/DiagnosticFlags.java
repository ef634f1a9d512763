/*
 * Four global diagnostic switches, each false until some code sets it.
 */
package com.apptimize;

public class DiagnosticFlags {
    public static boolean debugMode;
    public static boolean loggingEnabled;
    public static boolean verbose;
    public static boolean traceBindings;
}
