/*
 * Base for code-block tests; every subclass must supply a baseline method.
 */
package com.apptimize;

public abstract class ApptimizeTest {
    public abstract void baseline();
}
