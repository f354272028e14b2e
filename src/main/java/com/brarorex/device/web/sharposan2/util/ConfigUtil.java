package com.brarorex.device.web.sharposan2.util;

import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for getting configuration properties from a {@link DeviceSession session} or
 * from PaperCut's device configuration.
 */
public class ConfigUtil {

  private ConfigUtil() {
  }

  /**
   * Get the device config key of a {@link SharpOsaN2ConfigOption configuration option}
   *
   * @return a device config key
   */
  public static String getDeviceConfigKey(final long deviceId,
      final ExtDeviceConfigOption configOption, final ExtDeviceAPI extDeviceAPI) {

    // The device type is looked up on every call. A device with no registered type gives "" and
    // uses the Sharp prefix, e.g. option key "x" becomes "ext-device.sharp-osa-n2.x".
    if ("EXT_TOSHIBA_ECONN_N2".equals(getDeviceTypeName(extDeviceAPI, deviceId))) {
      // Support alternative configuration keys, representing the same configuration as
      // used by the Toshiba Econnect N2 Integration:
      return "ext-device.toshiba-econnect-n2." + configOption.getKey();

    } else {
      return "ext-device.sharp-osa-n2." + configOption.getKey();
    }
  }

  /**
   * Check if a string based config value has a user defined value.
   *
   * @param value to be checked
   * @return {@code true} when the config value contains a user defined value
   */
  public static boolean isCustomisedConfigValue(final String value) {

    // The comparison is case-sensitive: null, "", "  ", "DEFAULT" and "NONE" return false, but
    // "none" returns true.
    return StringUtils.isNotBlank(value)
        && !"DEFAULT".equals(value)
        && !"NONE".equals(value);
  }


  /**
   * Produces, for example, "Configuration option X is not a string value", using the enum constant
   * name rather than the config key.
   */
  private static IllegalArgumentException createArgException(
      SharpOsaN2ConfigOption configOption, final String expectedType) {

    return new IllegalArgumentException(String
        .format("Configuration option %s is not a %s value", configOption.name(), expectedType));
  }

  /**
   * Get device configuration string with default fallback
   *
   * @param configOption a {@link SharpOsaN2ConfigOption}
   * @return configVal or default value if empty
   * @throws IllegalArgumentException when the configOption is not a string property
   * @see SharpOsaN2ConfigOption#isString()
   * @see #getDeviceConfigString(DeviceSession, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static String getDeviceConfigString(
      final long deviceId, SharpOsaN2ConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

    if (!configOption.isString()) {
      throw createArgException(configOption, "string");
    }
    String configVal = extDeviceAPI
        .getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));

    // Null, empty and whitespace-only values fall back to the option default; other values are
    // returned untrimmed.
    return StringUtils.isNotBlank(configVal)
        ? configVal : configOption.getStringDefault();
  }

  /**
   * @param deviceSession can be {@code null}
   * @see #getDeviceConfigString(long, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static String getDeviceConfigString(DeviceSession deviceSession,
      SharpOsaN2ConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

    // With no session, the default is returned without reading device config or checking
    // isString(), so a non-string option does not throw on this path.
    return deviceSession != null
        ? getDeviceConfigString(
        deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI)
        : configOption.getStringDefault();
  }

  /**
   * Like {@link #getDeviceConfigString(long, SharpOsaN2ConfigOption, ExtDeviceAPI)} but returns
   * an empty {@link Optional} if the value is blank or set to "DEFAULT" or "NONE".
   *
   * @param configOption a {@link SharpOsaN2ConfigOption}
   * @return Optional.of(configVal) if configVal is not empty or equal to "DEFAULT" or "NONE",
   * otherwise returns Optional.empty()
   * @throws IllegalArgumentException when the configOption is not a string property
   * @see SharpOsaN2ConfigOption#isString()
   * @see #getDeviceConfigString(long, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Optional<String> getDeviceConfigCustomString(
      final long deviceId, SharpOsaN2ConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

    String value = getDeviceConfigString(deviceId, configOption, extDeviceAPI);

    // The value may be the option's own default, so a default of "DEFAULT" or "NONE" also gives an
    // empty Optional.
    return isCustomisedConfigValue(value)
        ? Optional.ofNullable(value)
        : Optional.empty();
  }

  /**
   * Get device configuration boolean with default fallback
   *
   * @param configOption a {@link SharpOsaN2ConfigOption}
   * @return configVal or default value if empty
   * @throws IllegalArgumentException when the configOption is not a boolean property
   * @see SharpOsaN2ConfigOption#isBoolean()
   * @see #getDeviceConfigBoolean(DeviceSession, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Boolean getDeviceConfigBoolean(
      final long deviceId, SharpOsaN2ConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

    if (!configOption.isBoolean()) {
      throw createArgException(configOption, "boolean");
    }
    String configVal = extDeviceAPI
        .getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));

    // Only "Y" in any case means true. Any other non-blank value, such as "true" or "1", gives
    // false, not the default.
    return StringUtils.isNotBlank(configVal)
        ? configVal.equalsIgnoreCase("Y")
        : configOption.getBooleanDefault();
  }

  /**
   * @param deviceSession can be {@code null}
   * @see #getDeviceConfigBoolean(long, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Boolean getDeviceConfigBoolean(DeviceSession deviceSession,
      SharpOsaN2ConfigOption configOption, ExtDeviceAPI extDeviceAPI) {

    // As with the string variant, a null session skips the isBoolean() check.
    return deviceSession != null
        ? getDeviceConfigBoolean(
        deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI).booleanValue()
        : configOption.getBooleanDefault();
  }

  /**
   * Get device configuration integer with default fallback
   *
   * @param configOption a {@link SharpOsaN2ConfigOption}
   * @return configVal or default value if empty
   * @throws IllegalArgumentException when the configOption is not an integer property
   * @see SharpOsaN2ConfigOption#isInteger()
   * @see #getDeviceConfigInteger(DeviceSession, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Integer getDeviceConfigInteger(
      final long deviceId, final SharpOsaN2ConfigOption configOption,
      final ExtDeviceAPI extDeviceAPI) {

    if (!configOption.isInteger()) {
      throw createArgException(configOption, "integer");
    }
    String configVal = extDeviceAPI
        .getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));

    // An unparsable stored value, e.g. "12a", silently gives the default instead of throwing.
    return StringUtils.isNotBlank(configVal)
        ? parseInteger(configVal,
        configOption.getIntegerDefault())
        : configOption.getIntegerDefault();
  }

  /**
   * @param deviceSession can be {@code null}
   * @see #getDeviceConfigInteger(long, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Integer getDeviceConfigInteger(DeviceSession deviceSession,
      final SharpOsaN2ConfigOption configOption, final ExtDeviceAPI extDeviceAPI) {

    return deviceSession != null
        ? getDeviceConfigInteger(
        deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI).intValue()
        : configOption.getIntegerDefault();
  }

  /**
   * Integer.valueOf does not trim whitespace, so " 5" falls back to the default. Values outside
   * the int range also fall back.
   */
  public static Integer parseInteger(String valueAsString, int defaultValue) {

    try {
      return Integer.valueOf(valueAsString);

    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Get device configuration double with default fallback
   *
   * @param configOption a {@link SharpOsaN2ConfigOption}
   * @return configVal or default value if empty
   * @throws IllegalArgumentException when the configOption is not a double property
   * @see SharpOsaN2ConfigOption#isDouble()
   * @see #getDeviceConfigDouble(DeviceSession, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static Double getDeviceConfigDouble(
      final long deviceId, SharpOsaN2ConfigOption configOption,
      ExtDeviceAPI extDeviceAPI) {

    if (!configOption.isDouble()) {
      throw createArgException(configOption, "double");
    }

    String configVal = extDeviceAPI
        .getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption, extDeviceAPI));
    return StringUtils.isNotBlank(configVal)
        ? parseDouble(configVal, configOption.getDoubleDefault())
        : configOption.getDoubleDefault();
  }

  /**
   * @param deviceSession can be {@code null}
   * @see #getDeviceConfigDouble(long, SharpOsaN2ConfigOption, ExtDeviceAPI)
   */
  public static double getDeviceConfigDouble(
      DeviceSession deviceSession, SharpOsaN2ConfigOption configOption,
      ExtDeviceAPI extDeviceAPI) {

    return deviceSession != null
        ? getDeviceConfigDouble(
        deviceSession.getPapercutDeviceId(), configOption, extDeviceAPI)
        : configOption.getDoubleDefault();
  }

  public static double parseDouble(String valueAsString, double defaultValue) {

    try {
      // Unlike the integer parser, this trims whitespace, so " 1.5" parses to 1.5. "NaN" and
      // "Infinity" are accepted as values.
      return Double.parseDouble(valueAsString);

    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static String getDeviceTypeName(final ExtDeviceAPI extDeviceAPI, final long deviceId) {
    // Returns "" rather than null when no type is registered, so callers can compare the result
    // without a null check.
    return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
        .map(ExtDeviceType::getType)
        .orElse("");
  }
}
