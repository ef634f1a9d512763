package com.apptimize;

/**
 * Supplies an EvalContext on demand through its single getter.
 */
public interface EvalContextProvider {
	EvalContext getValue();
}
