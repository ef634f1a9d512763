/*
 * Immutable pair of device model name and SDK version, handed to the API client.
 */
package com.apptimize;

class AppInfo {
    final String deviceModel;
    final String sdkVersion;

    AppInfo(String deviceModel, String sdkVersion) {
        this.deviceModel = deviceModel;
        this.sdkVersion = sdkVersion;
    }
}
