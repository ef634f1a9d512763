/*
 * Returns a new Placeholder as a Marker2 on every call.
 */
package com.apptimize;

public class ObjectFactory {
    public static Marker2 create() {
        return new Placeholder();
    }
}
