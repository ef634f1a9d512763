/*
 * Implements Lookup by returning null for every key, including null.
 */
package com.apptimize;

public class NullLookup implements Lookup {

    @Override
    public Object lookup(String key) {
        return null;
    }

}
