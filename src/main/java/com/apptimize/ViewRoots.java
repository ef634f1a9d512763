package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ViewRoots {
    /** The decor view of the Activity's window. */
    public static View getRoot(Activity activity) {
        // getDecorView creates the decor view if the window has none yet.
        return activity.getWindow().getDecorView();
    }
}
