package com.apptimize;

/** Told when the settings change; also runs the environment check (EnvironmentCheckTask). */
public interface SettingsListener {
    String TAG = SettingsListener.class.getSimpleName();

    void onSettingsChanged();

    boolean runCheck();

    void onCheckFailed();

    void finishCheck();
}
