/*
 * An abstract visitor with one boolean method applied to a Nestable.
 */
package com.apptimize;

public abstract class NestableVisitor {
    public abstract boolean collectUrls(Nestable nestable);
}
