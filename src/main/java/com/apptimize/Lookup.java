/*
 * Maps a string key to an arbitrary value through one lookup method.
 */
package com.apptimize;

public interface Lookup {
    Object lookup(String key);
}
