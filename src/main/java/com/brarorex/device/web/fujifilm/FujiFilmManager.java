/*
 * Per-device lookups of the locale and of typed configuration values, each with a fallback
 * default, plus the application's display name.
 */
package com.brarorex.device.web.fujifilm;

import java.util.Locale;

import javax.annotation.Nullable;

public interface FujiFilmManager {

    Locale getLocaleOverride(long deviceId);

    String getDeviceConfig(long deviceId, String configName, @Nullable String def);

    Boolean getDeviceConfig(long deviceId, String configName, @Nullable Boolean def);

    Integer getDeviceConfig(long deviceId, String configName, @Nullable Integer def);

    String getApplicationName();
}
