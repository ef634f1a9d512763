package com.apptimize;

import android.content.Context;

/** The id of this installation: the GUID kept in the SDK's preferences. */
class InstallationIdProvider {
    static String get(Context context) {
        // The id comes from AppEnvironment alone, with null as its second argument.
        return AppEnvironment.fetchInstallationId(context, null);
    }
}
