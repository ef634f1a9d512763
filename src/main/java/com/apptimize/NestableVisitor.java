package com.apptimize;

public abstract class NestableVisitor {
    public abstract boolean collectNames(Nestable nestable);
}
