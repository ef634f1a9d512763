/*
 * Wraps the Properties object of the client settings, keeping the reference it is given.
 */
package com.apptimize;

import java.util.Properties;

class ClientSettings {
    final Properties properties;

    ClientSettings(Properties properties) {
        this.properties = properties;
    }
}
