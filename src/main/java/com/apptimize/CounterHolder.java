package com.apptimize;

class CounterHolder {
	private int count = 0;

	private CounterHolder() {
	}

	CounterHolder(AccessMarker marker) {
		this();
	}

	static int _access$100(CounterHolder holder) {
		return holder.count;
	}

	static int _access$102(CounterHolder holder, int count) {
		holder.count = count;
		return count;
	}
}
