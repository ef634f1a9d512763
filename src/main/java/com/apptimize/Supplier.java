/*
 * Yields a value of type E through a single no-argument get method.
 */
package com.apptimize;

public interface Supplier<E> {
  E get();
}
