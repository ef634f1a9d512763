/*
 * Returns a new Properties holding the entries it was built with, so changing the result leaves
 * the source alone.
 */
package com.apptimize;

import java.util.Properties;

final class ConfigReader {
    private final Properties properties;

    ConfigReader(Properties properties) {
        this.properties = properties;
    }

    Properties read() {
        Properties copy = new Properties();
        // A null source yields an empty copy.
        if (properties != null) {
            copy.putAll(properties);
        }
        return copy;
    }
}
