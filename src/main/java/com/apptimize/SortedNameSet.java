/*
 * A TreeSet of strings kept in natural String order, adding no behavior.
 */
package com.apptimize;

import java.util.TreeSet;

final class SortedNameSet extends TreeSet<String> {
}
