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

        Apptimize.registry = new HashMap<>();
        Apptimize.session = null;

        if (Apptimize.core == null)
            return;

        Context appContext = Apptimize.core.getContext();
        final String filename = Apptimize.core.getFilename();
        Apptimize.core.shutdown();

        if (launcher.setupAgain) {

            Properties options = Apptimize.core.getProperties();
            String sdkKey = SystemInfo.fetchSdkKey(appContext, Apptimize.environment);
            ConfigReader config = new ConfigReader(Apptimize.core.getConfigData());

            Apptimize.prepare(appContext, sdkKey, config.read());

            ClientSettings clientSettings = Apptimize.createClientSettings(options);
            AppInfo appInfo = new AppInfo(SystemInfo.getDeviceModelName(), SystemInfo.getSdkVersion());
            ApptimizeApiClient client = new ApptimizeApiClient(clientSettings, new SecureRandom(), appInfo, filename, Apptimize.environment, Apptimize.clientOptions);

            Apptimize.setup(appContext, filename, sdkKey, client, config, Apptimize.core.getOptions(), options);

        }
    }
}
