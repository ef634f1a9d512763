package com.apptimize;

class AppInfo {
    final String label;
    final String sdkVersion;

    AppInfo(String label, String sdkVersion) {
        this.label = label;
        this.sdkVersion = sdkVersion;
    }
}
