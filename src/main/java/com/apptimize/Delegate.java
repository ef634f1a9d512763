/*
 * A package-private marker interface that declares no members at all.
 */
package com.apptimize;

interface Delegate {
}
