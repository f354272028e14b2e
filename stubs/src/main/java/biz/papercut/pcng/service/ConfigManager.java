/* Stands in for the host application server: the older name of its server configuration (host data "serverConfig"). */
package biz.papercut.pcng.service;

import com.brarorex.server.host.HostData;

public class ConfigManager {

    private final HostData data;

    public ConfigManager(HostData data) {
        this.data = data;
    }

    /** "Y" or "true" is true; the default when the key is not set. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = data.serverConfig.get(key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return "Y".equalsIgnoreCase(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }
}
