/*
 * Reads per-device configuration values through ExtDeviceAPI as strings, booleans, integers or
 * doubles, falling back to each option's own default. Each typed getter first rejects an option
 * whose declared type does not match, then builds the storage key from a prefix chosen by the
 * device's registered type name plus the option key. It fetches the raw string and returns the
 * option default when that string is blank or cannot be parsed. The DeviceSession overloads take
 * the device ID from the session, or return the default without any lookup when the session is
 * null.
 */
package com.brarorex.device.web.sharposa.util;

import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class ConfigUtil {
    private ConfigUtil() {
        // Util class
    }

    /**
     * The prefix depends on the registered type name, and any other name falls through to the N2
     * prefix, including the empty string returned for an unregistered device. For example, a
     * device registered as EXT_TOSHIBA_ECONN_N2 with an option key k gives
     * "ext-device.toshiba-econnect-n2.k".
     */
    public static String getDeviceConfigKey(long deviceId, ExtDeviceConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

        final String deviceTypeName = getDeviceTypeName(extDeviceAPI, deviceId);
        final String prefix;
        // Switching on a String throws on null, so this relies on getDeviceTypeName never
        // returning null.
        switch (deviceTypeName) {
            case "EXT_SHARP_OSA_LE":
                prefix = "ext-device.sharp-osa-le.";
                break;
            case "EXT_TOSHIBA_ECONN_N2":
                prefix = "ext-device.toshiba-econnect-n2.";
                break;
            case "EXT_SHARP_OSA_N2":
            default:
                prefix = "ext-device.sharp-osa-n2.";
        }

        return prefix + configOption.getKey();
    }

    /**
     * Returns true only for a non-blank value other than the sentinels DEFAULT and NONE. The
     * comparison is case-sensitive, so "none" counts as customised.
     */
    public static boolean isCustomisedConfigValue(final String value) {

        return StringUtils.isNotBlank(value) && !"DEFAULT".equals(value) && !"NONE".equals(value);
    }

    private static IllegalArgumentException createArgException(SharpOsaConfigOption configOption, String expectedType) {
        return new IllegalArgumentException(String.format("Configuration option %s is not a %s value", configOption.getKey(), expectedType));
    }

    /**
     * Throws IllegalArgumentException before any lookup if the option is not string-typed.
     */
    public static String getDeviceConfigString(long deviceId, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        if (!configOption.isString()) {
            throw createArgException(configOption, "string");
        }
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));
        // A stored value that is null, empty or only whitespace is replaced by the option's string
        // default.
        return StringUtils.isNotBlank(configVal) ? configVal : configOption.getStringDefault();
    }

    public static String getDeviceConfigString(DeviceSession deviceSession, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        return deviceSession != null
            ? getDeviceConfigString(deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI)
            : configOption.getStringDefault();
    }

    /**
     * The value is empty when it is blank, DEFAULT or NONE. Because blank values were already
     * swapped for the default, a default that is itself a sentinel also gives an empty result.
     */
    public static Optional<String> getDeviceConfigCustomString(long deviceId, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

        final String value = getDeviceConfigString(deviceId, configOption, extDeviceAPI);

        return isCustomisedConfigValue(value) ? Optional.ofNullable(value) : Optional.empty();
    }

    public static Boolean getDeviceConfigBoolean(long deviceId, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        if(!configOption.isBoolean()) {
            throw createArgException(configOption, "boolean");
        }
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));
        // Only "Y", in either case, yields true. Any other non-blank value, such as "yes" or
        // "true", yields false rather than the default.
        return StringUtils.isNotBlank(configVal) ? configVal.equalsIgnoreCase("Y") : configOption.getBooleanDefault();
    }

    public static Boolean getDeviceConfigBoolean(DeviceSession deviceSession, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        return deviceSession != null
            ? getDeviceConfigBoolean(deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI).booleanValue()
            : configOption.getBooleanDefault();
    }

    public static Integer getDeviceConfigInteger(long deviceId, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        if(!configOption.isInteger()) {
            throw createArgException(configOption, "integer");
        }
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));
        // A stored value that is not blank but still unparseable falls back to the default. For
        // example, " 7 " passes the blank check but fails Integer.valueOf, so the default is
        // returned.
        return StringUtils.isNotBlank(configVal)
            ? parseInteger(configVal, configOption.getIntegerDefault()).intValue()
            : configOption.getIntegerDefault();
    }

    public static Integer getDeviceConfigInteger(DeviceSession deviceSession, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        return deviceSession != null
            ? getDeviceConfigInteger(deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI).intValue()
            : configOption.getIntegerDefault();
    }

    /**
     * Integer.valueOf accepts an optional sign but no surrounding whitespace. It throws
     * NumberFormatException for null, for non-digits and for values outside the int range, and all
     * of these give defaultValue.
     */
    public static Integer parseInteger(String valueAsString, int defaultValue) {
        try {
            return Integer.valueOf(valueAsString);
        } catch (final NumberFormatException ignored) {
            return defaultValue;
        }
    }

    public static Double getDeviceConfigDouble(long deviceId, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

        if (!configOption.isDouble()) {
            throw createArgException(configOption, "double");
        }

        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));
        return StringUtils.isNotBlank(configVal)
            ? parseDouble(configVal, configOption.getDoubleDefault())
            : configOption.getDoubleDefault();
    }

    public static double getDeviceConfigDouble(DeviceSession deviceSession, SharpOsaConfigOption configOption, ExtDeviceAPI extDeviceAPI) {
        return deviceSession != null
            ? getDeviceConfigDouble(deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI).doubleValue()
            : configOption.getDoubleDefault();
    }

    /**
     * Double.parseDouble ignores leading and trailing whitespace and accepts forms such as "NaN"
     * and "Infinity". Only NumberFormatException is turned into defaultValue.
     */
    public static double parseDouble(String valueAsString, double defaultValue) {
        try {
            return Double.parseDouble(valueAsString);
        } catch (final NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns "" when no type is registered or the type name is null, so callers never receive
     * null.
     */
    public static String getDeviceTypeName(ExtDeviceAPI extDeviceAPI, long deviceId) {
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
            .map(ExtDeviceType::getType)
            .orElse("");
    }
}
