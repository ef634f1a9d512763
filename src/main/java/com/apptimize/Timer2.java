package com.apptimize;

public interface Timer2 {

    public void start();
    public void stop();
    public void reset();
    public long getElapsedTime();
}
