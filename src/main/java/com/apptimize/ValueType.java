/*
 * Seven shapes a value can take, from single values to composites, plus UNKNOWN.
 */
package com.apptimize;

public enum ValueType {
    SINGLE, LIST, SET, MAP_LIST, COMPOSITE, ATTRIBUTE, UNKNOWN
}
