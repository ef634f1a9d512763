package com.apptimize;

public interface ConfigProvider {
	EvalContext getValue();
}
