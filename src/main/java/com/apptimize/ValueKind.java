/*
 * The three kinds a value can be: string, number or boolean.
 */
package com.apptimize;

public enum ValueKind {
    STRING, NUMBER, BOOLEAN
}
