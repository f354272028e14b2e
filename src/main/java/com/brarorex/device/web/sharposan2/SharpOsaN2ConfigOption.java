/*
 * Configuration options for this device type, each holding a key, copy and propagation flags, a
 * default value and optional minimum and maximum bounds. Options shared with other devices take
 * their key and both flags from CommonConfigOption, while device-specific ones set the
 * non-propagate flag to the opposite of safe-to-copy. Every constructor chain ends in a validating
 * constructor, so a null default or a default outside its bounds throws while the enum is
 * initialised. Callers learn an option's value type from the runtime type of its default, then
 * read bounds and default with the matching typed getter.
 */
package com.brarorex.device.web.sharposan2;

import com.google.common.base.Preconditions;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public enum SharpOsaN2ConfigOption implements ExtDeviceConfigOption {
  HEADER_COLOR(CommonConfigOption.HEADER_COLOR, "DEFAULT"),
  HEADER_TEXTCOLOR(CommonConfigOption.HEADER_TEXTCOLOR, "DEFAULT"),
  /**
   * The default depends on the JVM default locale at the moment this enum is loaded.
   */
  LIMIT_REFERENCE_PAPER_SIZE(
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName()),
  LIMIT_REFERENCE_DUPLEX(CommonConfigOption.LIMIT_REFERENCE_DUPLEX, false),
  LOCALE_OVERRIDE(CommonConfigOption.LOCALE_OVERRIDE, ""),
  /**
   * Bounds and default are in seconds: 5 minutes gives a default of 300, valid from 1 up to the
   * shared maximum.
   */
  PERIOD_PING(
      CommonConfigOption.PERIOD_PING,
      1,
      SharpOsaN2ConfigConstants.MAX_PERIOD_SECONDS,
      (int) Duration.ofMinutes(5).getSeconds()),
  /**
   * Default is 2 minutes, or 120 seconds, with the same range as the ping period.
   */
  PERIOD_ERROR(
      CommonConfigOption.PERIOD_ERROR,
      1,
      SharpOsaN2ConfigConstants.MAX_PERIOD_SECONDS,
      (int) Duration.ofMinutes(2).getSeconds()),
  WELCOME_TEXT(CommonConfigOption.WELCOME_TEXT, "DEFAULT"),
  LOGIN_INSTRUCTION(CommonConfigOption.LOGIN_INSTRUCTION, "DEFAULT"),
  GUEST_ACCESS_LABEL(CommonConfigOption.GUEST_ACCESS_LABEL, "DEFAULT"),
  ACCESS_DEVICE_BUTTON_LABEL(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL, "DEFAULT"),
  INTEGRATED_SCANNING_BUTTON_LABEL(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL, "DEFAULT"),
  TIMEOUT_SCAN_PROMPT_SECS(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS, 1, 
      SharpOsaN2ConfigConstants.MAX_TIMEOUT_SECONDS, 30),
  TIMEOUT_COMPLETE_SCAN_JOB_SECS(
      CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
      1,
      SharpOsaN2ConfigConstants.MAX_TIMEOUT_SECONDS,
      5),
  DEVICE_FUNCTIONS_ON_LOGIN(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, false),
  DIRECT_TO_RELEASE_PAGE(CommonConfigOption.DIRECT_TO_RELEASE_PAGE, false),
  SKIP_RELEASE_WITH_NO_JOBS(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS, false),
  RELEASE_SHOW_COST(CommonConfigOption.RELEASE_SHOW_COST, true),
  SCAN_PROMPT_CHECKBOX_CHECKED(CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED, true),
  RESTRICTED_MULTIPLE_TXNS(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS, false),

  /**
   * A single comma-separated string default; the option is safe to copy, so its non-propagate flag
   * is false.
   */
  ACL_DENY_ACCESS(
      "acl-deny-access",
      true,
      "SETTINGS.WEB-SETTINGS,#SYS.JOB-PROGRAM-STORE,#SYS.CLOCK,#SYS.KEYBOARD-SELECT,#SYS.USER-CONTROL,#SYS.ENERGY-SAVE,#SYS.OPERATION-SETTINGS,#SYS.DEVICE-SETTINGS,#SYS.COPY-SETTINGS,#SYS.NETWORK-SETTINGS,#SYS.PRINTER-SETTINGS,#SYS.IMAGESEND-OPERATION-SETTINGS,#SYS.IMAGESEND-SCANNER-SETTINGS,#SYS.IMAGESEND-FAX-SETTINGS,#SYS.IMAGESEND-IFAX-SETTINGS,#SYS.DOC-FILING-SETTINGS,#SYS.LIST-PRINT-ADMIN,#SYS.SECURITY-SETTINGS,#SYS.PRODUCT-KEY,#SYS.ESCP-SETTINGS,#SYS.ENABLE-DISABLE-SETTINGS,#SYS.FIELD-SUPPORT-SYSTEM,#SYS.CHANGE-ADMIN-PASSWORD,#SYS.RETENTION-CALLING,#SYS.OSA-SETTINGS"),
  /**
   * The int arguments are boxed to Integer by the Object constructor, so the Integer branch of
   * checkConfigOptionRange checks 1 <= 5 <= the maximum.
   */
  OFFLINE_AWAKE_INTERVAL_MINUTES(
      "offline-awake-interval-minutes",
      true,
      1,
      SharpOsaN2ConfigConstants.MAX_INTERVAL_MINUTES,
      5),
  CARD_NUMBER_ENDS_WITH_NEWLINE("card-number-ends-with-newline", true, true),
  ALLOW_ON_DEVICE_PRINT("allow-on-device-print-for-restricted-users", true, false),
  SECURITY_NATIVE_USER_AUTHENTICATION("security.native-user-authentication", true, 
      true),
  /**
   * These go through the five-argument Object constructor, whose delegation passes Object-typed
   * values and so reaches the Object canonical constructor; its Double branch checks 0.0 <= 0.3 <=
   * 1.0.
   */
  DUPLICATE_AUTHORIZE_SECS(
      "duplicate-authorize-secs",
      true,
      Double.valueOf(0.0),
      Double.valueOf(1.0),
      Double.valueOf(0.3)),
  HIGH_COMPRESSION_SCAN("scan.high-compression.enabled", true, false),
  PDF_OPTION_SCAN("scan.pdf-option", true, "PDFA"),

  TIMEOUT_NATIVE_JOB_SECS(
      "timeout.native-job-commit.secs",
      true,
      1,
      SharpOsaN2ConfigConstants.MAX_TIMEOUT_SECONDS,
      5),
  PAGE_COUNT_MULTIPLIER("page-count-multiplier", true, "A3:0.5,11X17:0.5,LEDGER:0.5"),
  ID_NUMBER_PAD("id.number-pad", true, false),
  PIN_NUMBER_PAD("pin.number-pad", true, false),
  ;

  /**
   * Messages shared by both validating constructors, so either path reports the same failure text.
   */
  private static final String INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE =
      "Invalid configuration option value range";
  private static final String INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE =
      "Invalid configuration option default - less than minimum value";
  private static final String INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE =
      "Invalid configuration option default - greater than maximum value";
  private final String key;
  /**
   * Whether the option may be copied; for device-specific options this also decides nonPropagate.
   */
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  /**
   * Starts empty for each constant and is handed out as the same mutable set by getDeviceTypes, so
   * additions made by one caller are seen by every later caller.
   */
  private final Set<String> deviceTypes;
  /**
   * Both bounds are null for unbounded options; otherwise they are Integer or Double, matching the
   * default.
   */
  private final Object minValue;
  private final Object maxValue;
  /**
   * Never null; its runtime type drives isString, isBoolean, isInteger and isDouble.
   */
  private final Object defaultValue;

  /**
   * Device-specific options without bounds; nonPropagate is always the negation of safeToCopy.
   */
  SharpOsaN2ConfigOption(final String key, final boolean safeToCopy, final String defaultValue) {
    this(key, safeToCopy, !safeToCopy, null, null, defaultValue);
  }

  SharpOsaN2ConfigOption(final String key, final boolean safeToCopy, final boolean defaultValue) {
    this(key, safeToCopy, !safeToCopy, null, null, defaultValue);
  }

  /**
   * Bounded device-specific options; int arguments arrive boxed as Integer, while Double arguments
   * stay Double.
   */
  SharpOsaN2ConfigOption(
      final String key,
      final boolean safeToCopy,
      final Object minValue,
      final Object maxValue,
      final Object defaultValue) {
    this(key, safeToCopy, !safeToCopy, minValue, maxValue, defaultValue);
  }

  /**
   * Shared options copy the key and both flags from the common option instead of deriving
   * nonPropagate.
   */
  SharpOsaN2ConfigOption(final ExtDeviceConfigOption commonOption, final String defaultValue) {
    this(
        commonOption.getKey(),
        commonOption.isSafeToCopy(),
        commonOption.isNonPropagate(),
        null,
        null,
        defaultValue);
  }

  SharpOsaN2ConfigOption(final ExtDeviceConfigOption commonOption, final boolean defaultValue) {
    this(
        commonOption.getKey(),
        commonOption.isSafeToCopy(),
        commonOption.isNonPropagate(),
        null,
        null,
        defaultValue);
  }

  /**
   * The int bounds and default are boxed to Integer before validation, for example 1, the maximum
   * and 30 for the scan prompt timeout.
   */
  SharpOsaN2ConfigOption(
      final ExtDeviceConfigOption commonOption,
      final int minValue,
      final int maxValue,
      final int defaultValue) {
    this(
        commonOption.getKey(),
        commonOption.isSafeToCopy(),
        commonOption.isNonPropagate(),
        minValue,
        maxValue,
        defaultValue);
  }

  /**
   * Validation runs before any field is set, so a bad constant throws during enum initialisation
   * and surfaces as an ExceptionInInitializerError when the class is first used.
   */
  SharpOsaN2ConfigOption(
      final String key,
      final boolean safeToCopy,
      final boolean nonPropagate,
      final Object minValue,
      final Object maxValue,
      final Object defaultValue) {
    checkConfigOptionRange(minValue, maxValue, defaultValue);
    this.key = key;
    this.safeToCopy = safeToCopy;
    this.nonPropagate = nonPropagate;
    // A fresh set per constant, so constants never share device types.
    this.deviceTypes = new HashSet<>();
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.defaultValue = defaultValue;
  }

  /**
   * Validates inline for Double-typed bounds: the default must be non-null, the bounds must be
   * both null or both present with min <= max, and a present minimum requires a Double default
   * that is not below it.
   */
  SharpOsaN2ConfigOption(
      final String key,
      final boolean safeToCopy,
      final boolean nonPropagate,
      final Double minValue,
      final Double maxValue,
      final Object defaultValue) {

    Preconditions.checkArgument(defaultValue != null, "Default configuration option cannot be null");
    Preconditions.checkArgument(
        (minValue == null && maxValue == null)
            || (minValue != null && maxValue != null && minValue <= maxValue),
        INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
    Preconditions.checkArgument(
        minValue == null
            || (defaultValue instanceof Double) && ((Double) defaultValue) >= minValue,
        INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
    // A non-null maximum implies a non-null minimum here, so the Double check above has already
    // run and the cast holds.
    Preconditions.checkArgument(
        maxValue == null || ((Double) defaultValue) <= maxValue,
        INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);

    this.key = key;
    this.safeToCopy = safeToCopy;
    this.nonPropagate = nonPropagate;
    this.deviceTypes = new HashSet<>();
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.defaultValue = defaultValue;
  }
  
  /**
   * Checks only when both bounds are present; with either bound null, only the non-null default is
   * checked. Bounds and default must all be Integer or all Double, so min 1, max 1.0 and default 1
   * are rejected as mismatching.
   */
  private void checkConfigOptionRange(final Object minValue, final Object maxValue,
      final Object defaultValue) {
    Preconditions.checkArgument(defaultValue != null, "Default configuration option cannot be null");
    if (minValue != null && maxValue != null) {
      if (minValue instanceof Integer minIntValue && maxValue instanceof Integer maxIntValue
          && defaultValue instanceof Integer) {
        Preconditions.checkArgument(minIntValue <= maxIntValue, INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
        Preconditions.checkArgument(
            ((Integer) defaultValue) >= minIntValue, INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
        Preconditions.checkArgument(
            ((Integer) defaultValue) <= maxIntValue, INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);
      } else if (minValue instanceof Double minDoubleValue && maxValue instanceof Double maxDoubleValue
          && defaultValue instanceof Double) {
        Preconditions.checkArgument(minDoubleValue <= maxDoubleValue, INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
        Preconditions.checkArgument(
            ((Double) defaultValue) >= minDoubleValue, INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
        Preconditions.checkArgument(
            ((Double) defaultValue) <= maxDoubleValue , INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);
      } else {
        throw new IllegalArgumentException("Mismatching types minimum, maximum and default values.");
      }
    }
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public boolean isSafeToCopy() {
    return this.safeToCopy;
  }

  @Override
  public boolean isNonPropagate() {
    return this.nonPropagate;
  }

  public Set<String> getDeviceTypes() {
    return deviceTypes;
  }

  /**
   * The value type is inferred from the default, so exactly one of these four checks is true for
   * each constant shown.
   */
  public boolean isString() {
    return this.defaultValue instanceof String;
  }

  public boolean isBoolean() {
    return this.defaultValue instanceof Boolean;
  }

  public boolean isInteger() {
    return this.defaultValue instanceof Integer;
  }

  public boolean isDouble() {
    return this.defaultValue instanceof Double;
  }

  /**
   * Throws for options without an Integer minimum, such as boolean, string or Double-bounded
   * options.
   */
  public int getMinIntegerValue() {
    if (minValue instanceof Integer intValue) {
      return intValue;
    }
    throw new IllegalStateException("No minimum value for configuration option" + this.name());
  }

  public int getMaxIntegerValue() {
    if (maxValue instanceof Integer intValue) {
      return intValue;
    }
    throw new IllegalStateException("No maximum value for configuration option" + this.name());
  }

  /**
   * Returns the Double bound unboxed and throws for options without one, including Integer-bounded
   * options.
   */
  public double getMinDoubleValue() {
    if (minValue instanceof Double doubleValue) {
      return doubleValue;
    }
    throw new IllegalStateException("No minimum value for configuration option" + this.name());
  }

  public double getMaxDoubleValue() {
    if (maxValue instanceof Double doubleValue) {
      return doubleValue;
    }
    throw new IllegalStateException("No maximum value for configuration option" + this.name());
  }

  /**
   * The cast throws ClassCastException when the default is not a Double, so check isDouble first.
   */
  public double getDoubleDefault() {
    return (Double) defaultValue;
  }

  /**
   * Unboxes an Integer default; a default of any other type throws ClassCastException.
   */
  public int getIntegerDefault() {
    return (Integer) defaultValue;
  }

  public boolean getBooleanDefault() {
    return (Boolean) defaultValue;
  }

  /**
   * Uses toString, so it works for every option type; for example, PERIOD_PING yields "300" and
   * LIMIT_REFERENCE_DUPLEX yields "false".
   */
  public String getStringDefault() {
    return defaultValue.toString();
  }
}
