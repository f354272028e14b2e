/*
 * Declares per-device lookups of a locale override and of config values as text, boolean or
 * integer with fallbacks, plus the application name.
 */
package com.brarorex.device.web.fujixerox;

import java.util.Locale;

import javax.annotation.Nullable;

public interface FujiXeroxManager {

	@Nullable
	Locale getLocaleOverride(long deviceId);

	String getDeviceConfig(long deviceId, String configName, @Nullable String def);

	Boolean getDeviceConfig(long deviceId, String configName, @Nullable Boolean def);

	Integer getDeviceConfig(long deviceId, String configName, @Nullable Integer def);

	String getApplicationName();
}
