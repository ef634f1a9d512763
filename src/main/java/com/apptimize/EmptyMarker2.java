/*
 * Declares an empty package-private class with no fields, constructors beyond default, or methods.
 */
package com.apptimize;

class EmptyMarker2
{
}
