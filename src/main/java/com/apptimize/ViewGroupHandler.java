package com.apptimize;

import android.view.View;

/**
 * Decides which view groups get a ViewGroupBinding of their own. Plain view groups are walked by ViewNode.
 */
public class ViewGroupHandler {
    private final HookContext context;

    public ViewGroupHandler(HookContext context) {
        this.context = context;
    }

    /**
     * Always false, so no view group gets a binding of its own.
     */
    public static boolean handles(View view) {
        return false;
    }
}
