/*
 * Stands in for the host application server: features the host can switch on or off. A feature
 * is active when the host data's server config "feature.<NAME>" is "Y" (or "true"); the system
 * property of the same name overrides it.
 */
package com.brarorex.server.lang.feature;

import com.brarorex.server.host.HostData;

public enum PaperCutFeatures {
    HP_OXPD,
    HP_OXPD_SCANNING;

    public boolean isActive() {
        String key = "feature." + name();
        String value = System.getProperty(key, HostData.current().serverConfig.get(key));
        return value != null && ("Y".equalsIgnoreCase(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
