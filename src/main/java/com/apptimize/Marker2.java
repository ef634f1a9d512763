/*
 * Empty marker interface; it declares no methods, so implementing it adds no behaviour.
 */
package com.apptimize;

public interface Marker2 {
}
