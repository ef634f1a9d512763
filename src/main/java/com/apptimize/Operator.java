/*
 * Names the comparison, set, logical and presence operators, with UNKNOWN as the value for any
 * name that matches none of them.
 */
package com.apptimize;

public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    MATCHES_ANY, IN, NOT_IN, INTERSECTS, AND, OR, NOT, IS_UNDEFINED, IS_DEFINED, IS_NULL, IS_NOT_NULL, HAS_KEY,
    LACKS_KEY, IS_KNOWN_OPERATOR, IS_UNKNOWN_OPERATOR, UNKNOWN;

    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            // The match ignores case, so "equals" and "EQUALS" both give EQUALS; a null name
            // matches nothing and ends in UNKNOWN.
            if (operator != UNKNOWN && operator.name().equalsIgnoreCase(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
