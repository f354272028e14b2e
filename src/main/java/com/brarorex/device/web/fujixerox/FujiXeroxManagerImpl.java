package com.brarorex.device.web.fujixerox;

import biz.papercut.pcng.util.ApplicationInfo;
import biz.papercut.pcng.util.LocaleUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manager class useful for obtaining Fuji Xerox specific configuration settings.
 */
@Service
public class FujiXeroxManagerImpl implements FujiXeroxManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(FujiXeroxManagerImpl.class);

	private final ExtDeviceAPI extDeviceAPI;
	private final FujiXeroxUtils fujiXeroxUtils;

	@Autowired
	public FujiXeroxManagerImpl(ExtDeviceAPI extDeviceAPI, FujiXeroxUtils fujiXeroxUtils) {
		this.extDeviceAPI = extDeviceAPI;
		this.fujiXeroxUtils = fujiXeroxUtils;
	}

	/**
	 * Get locale configured for the device, fallback to <code>null</code> if the option is blank or not set
	 *
	 * @param deviceId device to obtain localeOverride for
	 * @return the localeOverride configured to be overridden on the device if specified, or null otherwise
	 */
	@Override
	public Locale getLocaleOverride(long deviceId) {
		Optional<String> localeConfig = fujiXeroxUtils.getDeviceConfig(deviceId, CommonConfigOption.LOCALE_OVERRIDE);
		if (localeConfig.isPresent()) {
			// A blank value or the default marker is treated the same as unset. Callers then keep
			// their own locale.
			if (ExtDeviceCommon.isBlankOrDefault(localeConfig.get())) {
				return null;
			} else {
				LOGGER.debug("Using configured language: {}", localeConfig);
				return LocaleUtils.getLocaleFromString(localeConfig.get());
			}

		}

		return null;
	}

	/**
	 * Fetch the device configuration from PaperCut, denying invalid data being accessed.
	 *
	 * @param deviceId   The ID of the device to fetch config for
	 * @param configName The config key
	 * @return String of the device configuration
	 */
	protected String getDeviceConfig(long deviceId, String configName) {
		final ExtDeviceType extDeviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
		// "system." keys are always allowed. Any other key only has to contain the device type's
		// namespace somewhere, not start with it. A mismatch throws IllegalArgumentException
		// before any value is read.
		Preconditions.checkArgument(configName.startsWith("system.") || configName.contains(extDeviceType.getConfigNamespace()), "Wrong config key namespace: %s, expected: ", configName, extDeviceType.getConfigNamespace());
		return extDeviceAPI.getDeviceConfig(deviceId, configName);
	}

	/**
	 * Fetches the device configuration from PaperCut and returns a String.
	 * If the config value is empty, will return default value
	 *
	 * @param deviceId   the device to fetch config for
	 * @param configName the config key
	 * @param def        default value
	 * @return String value of the config or default value if no value is configured
	 */
	@Override
	public String getDeviceConfig(long deviceId, String configName, @Nullable String def) {
		String val = getDeviceConfig(deviceId, configName);
		// Null and "" both return def. Whitespace-only values are returned as is.
		return StringUtils.isEmpty(val) ? def : val;
	}

	/**
	 * Fetches the device configuration from PaperCut and returns a Boolean.
	 *
	 * @param deviceId   the device to fetch config for
	 * @param configName the config key
	 * @param def        default value
	 * @return Boolean value of config or default if not set
	 */
	@Override
	public Boolean getDeviceConfig(long deviceId, String configName, @Nullable Boolean def) {
		String val = getDeviceConfig(deviceId, configName);
		// Only "Y", in any case, is true. Any other non-empty value, including "true", gives
		// false, not def.
		return StringUtils.isEmpty(val) ? def : Boolean.valueOf("Y".equalsIgnoreCase(val));
	}

	/**
	 * Fetches the device configuration from PaperCut and returns an Integer.
	 *
	 * @param deviceId   the device to fetch config for
	 * @param configName the config key
	 * @param def        default value
	 * @return Integer value of config or default if not set
	 */
	@Override
	public Integer getDeviceConfig(long deviceId, String configName, @Nullable Integer def) {
		String val = getDeviceConfig(deviceId, configName);
		// A non-numeric or padded value throws NumberFormatException instead of falling back to
		// def.
		return StringUtils.isEmpty(val) ? def : Integer.valueOf(val);
	}

	/**
	 * Fetches the application name and version to send to the device.
	 * @return The application name and version
	 */
	@Override
	public String getApplicationName() {
		ApplicationInfo ai = ApplicationInfo.getInstance();
		// Format: "<name> <major>.<minor>.<build>"
		return ai.getApplicationName() + " " + ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();
	}

}
