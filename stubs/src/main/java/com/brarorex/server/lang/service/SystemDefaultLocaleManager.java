/* Stands in for the host application server: the server's default language (server config "system.default-locale"). */
package com.brarorex.server.lang.service;

import biz.papercut.pcng.util.LocaleUtils;
import com.brarorex.server.host.HostData;

import java.util.Locale;

public class SystemDefaultLocaleManager {

    private final HostData data;

    public SystemDefaultLocaleManager(HostData data) {
        this.data = data;
    }

    /** The configured locale; the JVM's default when none (or an invalid one) is set. */
    public Locale getDefaultLocale() {
        Locale locale = LocaleUtils.getLocaleFromString(data.serverConfig.get("system.default-locale"));
        return locale != null ? locale : Locale.getDefault();
    }
}
