package com.apptimize;

public class ObjectFactory {
    public static Component create() {
        return new DefaultComponent();
    }
}
