/*
 * Callback contract for the app going to background or an activity appearing.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    public abstract void onBackground();
    public abstract void onActivity(Activity activity);
}
