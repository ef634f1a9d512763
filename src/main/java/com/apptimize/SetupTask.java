/*
 * Clears Apptimize's registry and session and shuts down the current experiment manager. When the
 * launcher's setupAgain is true, it then runs prepare and setup again with the context, app key,
 * properties and options read back from the existing manager.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class SetupTask extends CompletionCallback {

    final SetupLauncherTask launcher;

    SetupTask(SetupLauncherTask launcherTask) {
        this.launcher = launcherTask;
    }

    @Override
    public void run() {

        // The reset runs before the manager check, so the registry and session are cleared even
        // when there is no manager to shut down.
        Apptimize.registry = new HashMap<>();
        Apptimize.session = null;

        if (Apptimize.manager == null)
            return;

        Context appContext = Apptimize.manager.getContext();
        final String appKey = Apptimize.manager.getAppKey();
        // The shutdown happens whether or not setupAgain is set, so with it false nothing here
        // starts a new setup.
        Apptimize.manager.getExperimentManager().shutdown();

        if (launcher.setupAgain) {

            Properties properties = Apptimize.manager.getProperties();
            String deviceId = AppEnvironment.fetchInstallationId(appContext, Apptimize.environment);
            ConfigReader config = new ConfigReader(Apptimize.manager.getProperties());

            // The installation id is fetched again and passed to both prepare and setup, and the
            // same config object feeds both calls.
            Apptimize.prepare(appContext, deviceId, config.read());

            ClientSettings clientSettings = Apptimize.createClientSettings(properties);
            AppInfo appInfo = new AppInfo(AppEnvironment.getDeviceModelName(), AppEnvironment.getSdkVersion());
            // Each repeated setup builds a new ApiClient with a fresh SecureRandom and the shared
            // environment and network gate.
            ApiClient client = new ApiClient(clientSettings, new SecureRandom(), appInfo, appKey, Apptimize.environment, Apptimize.networkGate);

            Apptimize.setup(appContext, appKey, deviceId, client, config, Apptimize.manager.getOptions(), properties);

        }
    }
}
