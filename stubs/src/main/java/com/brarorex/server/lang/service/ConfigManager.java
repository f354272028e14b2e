/* Stands in for the host application server: the server configuration, from the host data file. */
package com.brarorex.server.lang.service;

import com.brarorex.server.host.HostData;

import javax.annotation.Nullable;

public class ConfigManager {

    private final HostData data;

    public ConfigManager(HostData data) {
        this.data = data;
    }

    @Nullable
    public String getString(String key) {
        return data.serverConfig.get(key);
    }

    /** The value as a number; the default when it is missing or not a number. */
    public int getIntegerWithDefault(String key, int defaultValue) {
        try {
            String value = getString(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
