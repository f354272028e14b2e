/*
 * Reads per-device Canon settings from ExtDeviceAPI under keys prefixed "ext-device.canon." and
 * turns them into typed answers: a Y/N flag, a locale with a system-default fallback, and an
 * embedded-version check against CanonConstants.EMBEDDED_VERSION_COMPATIBLE. Every reader goes
 * through getDeviceConfig, so any value rejected by ExtDeviceCommon.isNotBlankOrDefault counts as
 * absent.
 */
package com.brarorex.device.web.canon.util;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.web.canon.CanonConfigOption;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.service.SystemDefaultLocaleManager;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CanonUtils {

    private final SystemDefaultLocaleManager systemDefaultLocaleManager;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public CanonUtils(
            final SystemDefaultLocaleManager systemDefaultLocaleManager,
            final ExtDeviceAPI extDeviceAPI) {
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Looks up the prefixed key and returns empty when ExtDeviceCommon.isNotBlankOrDefault rejects
     * the stored value.
     */
    public Optional<String> getDeviceConfig(final long deviceId, final ExtDeviceConfigOption configOption) {
        return Optional
                .of(extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(configOption)))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    public boolean getDeviceConfigBoolean(final long deviceId, final ExtDeviceConfigOption configOption) {
        // Only "Y" in any case gives true; absent or rejected values become "" and so give false.
        return "Y".equalsIgnoreCase(getDeviceConfig(deviceId, configOption).orElse(""));
    }

    public String getDeviceConfigKey(final ExtDeviceConfigOption configOption) {
        return "ext-device.canon." + configOption.getKey();
    }

    public Locale getLocale(final long deviceId) {
        final String localeString = getDeviceConfig(deviceId, CommonConfigOption.LOCALE_OVERRIDE).orElse("");

        // An absent override becomes ""; whenever LocaleUtils yields null, the system default
        // locale is used instead.
        Locale locale = LocaleUtils.getLocaleFromString(localeString);
        if (locale == null) {
            locale = systemDefaultLocaleManager.getDefaultLocale();
        }

        return locale;
    }

    public boolean isEmbeddedVersionCompatible(final long deviceId) {
        final String embeddedVersion = getDeviceConfig(deviceId, CanonConfigOption.EMBEDDED_VERSION).orElse("");

        final String[] version1 = StringUtils.split(embeddedVersion, ".");
        final String[] version2 = StringUtils.split(CanonConstants.EMBEDDED_VERSION_COMPATIBLE, ".");

        // A missing value splits to an empty array, and StringUtils.split merges adjacent dots, so
        // "1..0" has two parts and is rejected here.
        if (version1 != null && version1.length == 3) {
            int i = 0;

            // Compare the version parts in order; the first differing part decides
            while (i < version2.length) {
                try {
                    // Example against "1.0.0": "1.2.0" ties on 1, then 2 > 0 returns true; "0.9.9"
                    // returns false at once; "1.0.x" fails parsing and returns false.
                    final int i1 = Integer.parseInt(version1[i]);
                    final int i2 = Integer.parseInt(version2[i]);

                    if (i1 < i2) {
                        return false;
                    } else if (i1 > i2) {
                        return true;
                    }
                } catch (final NumberFormatException e) {
                    return false;
                }

                i++;
            }

            // Every part was equal, so exactly "1.0.0" is accepted.
            return true;
        }

        return false;
    }

}
