/*
 * Enumerates five kinds: CALL, RETURN, FIELD, BIND and CREATE.
 */
package com.apptimize;

enum Category {
    CALL, RETURN, FIELD, BIND, CREATE
}
