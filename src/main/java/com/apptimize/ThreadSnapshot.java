/*
 * A pair of stack dumps: the main thread's and the other threads' joined into one string.
 */
package com.apptimize;

class ThreadSnapshot {
    final String mainStack;
    final String otherStacks;

    ThreadSnapshot(String mainStack, String otherStacks) {
        this.mainStack = mainStack;
        this.otherStacks = otherStacks;
    }
}
