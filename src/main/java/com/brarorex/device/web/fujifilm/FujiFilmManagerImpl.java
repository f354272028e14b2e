/*
 * Reads per-device settings through the external device API and converts them to typed values.
 * Each public config overload goes through the protected lookup, which checks the key's namespace
 * first. The overload then returns the caller's default when the stored value is null or empty.
 * The locale lookup prefers a configured override and falls back to the user's locale.
 */
package com.brarorex.device.web.fujifilm;

import biz.papercut.pcng.util.ApplicationInfo;
import biz.papercut.pcng.util.LocaleUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FujiFilmManagerImpl implements FujiFilmManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FujiFilmManagerImpl.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public FujiFilmManagerImpl(ExtDeviceAPI extDeviceAPI, FujiFilmUtils fujiFilmUtils) {
        this.extDeviceAPI = extDeviceAPI;
        this.fujiFilmUtils = fujiFilmUtils;
    }

    @Override
    public Locale getLocaleOverride(long deviceId) {
        // The override comes back as an optional string; when present it is parsed into a Locale,
        // and orElseGet calls the API for the user's locale only when it is absent.
        return fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.LOCALE_OVERRIDE)
                .map(locale -> {
                    LOGGER.debug("Using configured language: {}", locale);
                    return LocaleUtils.getLocaleFromString(locale);
                })
                .orElseGet(() -> extDeviceAPI.getUserLocale(deviceId));
    }

    protected String getDeviceConfig(long deviceId, String configName) {
        ExtDeviceType extDeviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
        // Keys starting with "system." pass for any device; any other key must contain the device
        // type's namespace, or an IllegalArgumentException is thrown before the API is read.
        Preconditions.checkArgument(configName.startsWith("system.") || configName.contains(extDeviceType.getConfigNamespace()), "Wrong config key namespace: %s, expected: ", configName, extDeviceType.getConfigNamespace());
        return extDeviceAPI.getDeviceConfig(deviceId, configName);
    }

    @Override
    public String getDeviceConfig(long deviceId, String configName, @Nullable String def) {
        String val = getDeviceConfig(deviceId, configName);
        return StringUtils.isEmpty(val) ? def : val;
    }

    @Override
    public Boolean getDeviceConfig(long deviceId, String configName, @Nullable Boolean def) {
        String val = getDeviceConfig(deviceId, configName);
        // Only "Y" in any case gives true; any other non-empty text, such as "yes" or "1", gives
        // false.
        return StringUtils.isEmpty(val) ? def : Boolean.valueOf("Y".equalsIgnoreCase(val));
    }

    @Override
    public Integer getDeviceConfig(long deviceId, String configName, @Nullable Integer def) {
        String val = getDeviceConfig(deviceId, configName);
        // A non-numeric value such as "abc" makes Integer.valueOf throw NumberFormatException
        // instead of falling back to the default.
        return StringUtils.isEmpty(val) ? def : Integer.valueOf(val);
    }

    @Override
    public String getApplicationName() {
        ApplicationInfo ai = ApplicationInfo.getInstance();
        // For example, name "App", version 1.2 and build 345 give "App 1.2.345".
        return ai.getApplicationName() + " " + ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();
    }
}
