/*
 * The four kinds of change an operation can make: update, replace, add and remove.
 */
package com.apptimize;

public enum OperationType {
    UPDATE, REPLACE, ADD, REMOVE
}
