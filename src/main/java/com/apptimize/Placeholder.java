/*
 * Empty class whose only trait is that it implements Marker2.
 */
package com.apptimize;

class Placeholder implements Marker2 {
}
