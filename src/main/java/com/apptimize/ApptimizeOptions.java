/*
 * Mutable options holding a device name and an update metadata timeout, plus the log level enum
 * that prepare matches by constant name.
 */
package com.apptimize;

public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            return name();
        }
    }

    private String deviceName;
    /**
     * Boxed, so it stays null until it is set.
     */
    private Long updateMetaDataTimeout;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public void setUpdateMetaDataTimeout(Long updateMetaDataTimeout) {
        this.updateMetaDataTimeout = updateMetaDataTimeout;
    }
}
