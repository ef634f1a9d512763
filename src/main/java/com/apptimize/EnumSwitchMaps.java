/*
 * Builds two lookup tables from enum ordinal to a fixed case number. OperationType UPDATE,
 * REPLACE, ADD and REMOVE map to 1 through 4, ValueKind STRING, NUMBER and BOOLEAN map to 1
 * through 3, and any other ordinal stays 0.
 */
package com.apptimize;

class EnumSwitchMaps {
  static final int[] operationTypeOrdinalMap = new int[OperationType.values().length];
  static final int[] valueKindOrdinalMap;

  static {
    // Each entry sits in its own try, so a constant missing at run time leaves only its own slot
    // at 0.
    try {
      operationTypeOrdinalMap[OperationType.UPDATE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
    try {
      operationTypeOrdinalMap[OperationType.REPLACE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
    try {
      operationTypeOrdinalMap[OperationType.ADD.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
    try {
      operationTypeOrdinalMap[OperationType.REMOVE.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }

    valueKindOrdinalMap = new int[ValueKind.values().length];
    try {
      valueKindOrdinalMap[ValueKind.STRING.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
    try {
      valueKindOrdinalMap[ValueKind.NUMBER.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
    try {
      valueKindOrdinalMap[ValueKind.BOOLEAN.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
      // ignore
    }
  }
}
