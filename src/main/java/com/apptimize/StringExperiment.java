/*
 * An experiment whose variant is read back as one string.
 */
package com.apptimize;

public interface StringExperiment {
    String getStringValue();
}
