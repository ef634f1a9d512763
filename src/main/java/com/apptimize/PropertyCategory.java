/*
 * The kinds of view property a binding can carry: integer, boolean or list view.
 */
package com.apptimize;

public enum PropertyCategory {
    INT,
    BOOLEAN,
    LIST_VIEW
}
