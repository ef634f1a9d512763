/*
 * A package-private type that declares no members of its own.
 */
package com.apptimize;

class IntervalTracker {
}
