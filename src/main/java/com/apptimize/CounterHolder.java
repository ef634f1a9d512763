/*
 * Int counter read and written through static accessors; setCounter returns the stored value so it
 * can be used inline.
 */
package com.apptimize;

class CounterHolder {
	private int count = 0;

	private CounterHolder() {
	}

	CounterHolder(EmptyMarker marker) {
		this();
	}

	static int getCounter(CounterHolder holder) {
		return holder.count;
	}

	static int setCounter(CounterHolder holder, int count) {
		holder.count = count;
		return count;
	}
}
