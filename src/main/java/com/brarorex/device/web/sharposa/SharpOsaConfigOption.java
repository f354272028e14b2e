package com.brarorex.device.web.sharposa;

import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.DEFAULT_ACL_EXCLUSIONS;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.DEFAULT_PAGE_COUNT_MULTIPLIER;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MAX_INTERVAL_MINUTES;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MAX_PERIOD_SECONDS;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MAX_TIMEOUT_SECONDS;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MIN_INTERVAL_MINUTES;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MIN_PERIOD_SECONDS;
import static com.brarorex.device.web.sharposa.SharpOsaConfigConstants.MIN_TIMEOUT_SECONDS;

import com.google.common.base.Preconditions;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Each option holds a key, copy and propagate flags, a default and an optional min/max range. The
 * default's runtime type decides which isX and getXDefault methods apply.
 * LIMIT_REFERENCE_PAPER_SIZE reads the JVM default locale once, when this enum is initialised.
 */
public enum SharpOsaConfigOption implements ExtDeviceConfigOption {
  /**
   * Configuration for the card color box in the 'SharpOsa' client.
   */
  HEADER_COLOR(CommonConfigOption.HEADER_COLOR, "DEFAULT"),

  /**
   * Configuration for the card text color in the 'SharpOsa' client.
   */
  HEADER_TEXTCOLOR(CommonConfigOption.HEADER_TEXTCOLOR, "DEFAULT"),

  /**
   * Configuration for the maximum reference scan paper size.
   */
  LIMIT_REFERENCE_PAPER_SIZE(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
    PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName()),

  /**
   * Configuration for the maximum reference scan duplex.
   */
  LIMIT_REFERENCE_DUPLEX(CommonConfigOption.LIMIT_REFERENCE_DUPLEX, false),

  /**
   * Configuration for device locale override
   */
  LOCALE_OVERRIDE(CommonConfigOption.LOCALE_OVERRIDE, ""),

  /**
   * Configuration for the device polling interval.
   */
  PERIOD_PING(CommonConfigOption.PERIOD_PING, MIN_PERIOD_SECONDS,
    MAX_PERIOD_SECONDS,
    (int) (Duration.ofMinutes(5).getSeconds())),

  /**
   * Configuration for polling the device for errors.
   */
  PERIOD_ERROR(CommonConfigOption.PERIOD_ERROR, MIN_PERIOD_SECONDS,
    MAX_PERIOD_SECONDS,
    (int) (Duration.ofMinutes(2).getSeconds())),

  /**
   * Sets the welcome text on the device 'SharpOsa' client.
   * <p>
   * Defaults to: Your credit balance for this month is: $<<BALANCE>>
   */
  WELCOME_TEXT(CommonConfigOption.WELCOME_TEXT, "DEFAULT"),

  /**
   * Sets the text instruction on the device 'SharpOsa' client login page.
   * <p>
   * Defaults to: Scan your card
   */
  LOGIN_INSTRUCTION(CommonConfigOption.LOGIN_INSTRUCTION, "DEFAULT"),

  /**
   * Configuration for the label on the guest access button on the device's
   * login screen.
   * <p>
   * Defaults to: Access Device
   */
  GUEST_ACCESS_LABEL(CommonConfigOption.GUEST_ACCESS_LABEL, "DEFAULT"),

  /**
   * Configuration for the label on the access button that goes to the devices
   * main screen.
   * <p>
   * Defaults to: Access Device
   */
  ACCESS_DEVICE_BUTTON_LABEL(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
    "DEFAULT"),

  /**
   * Configuration to set label of button leading to integrated scanning screen
   * Defaults to: Integrated Scaning
   */
  INTEGRATED_SCANNING_BUTTON_LABEL(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
    "DEFAULT"),

  /**
   * Configuration for the timeout of the scan prompt. When the device is logged
   * in and no scan job comes in for the given number of seconds, the user is
   * logged out and sent back to the login dialog.
   */
  TIMEOUT_SCAN_PROMPT_SECS(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
    MIN_TIMEOUT_SECONDS, MAX_TIMEOUT_SECONDS, 30),

  /**
   * When scan settings page does not appear on the device, the settings are
   * applied after this timeout.
   */
  TIMEOUT_COMPLETE_SCAN_JOB_SECS(
    CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, MIN_TIMEOUT_SECONDS,
    MAX_TIMEOUT_SECONDS, 5),

  /**
   * Provides access to device functions on the login screen before a user has
   * logged in on the 'SharpOsa' client, so that guest users can use them.
   */
  DEVICE_FUNCTIONS_ON_LOGIN(
    CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, false),

  /**
   * When set to true, skips showing the scan prompt on card release, directly
   * showing the prints that are available for release.
   * <p>
   * Defaults to: <code>false</code>
   */
  DIRECT_TO_RELEASE_PAGE(CommonConfigOption.DIRECT_TO_RELEASE_PAGE, false),

  /**
   * When set to true, this will prevent the 'release jobs' button from being
   * displayed when there are no jobs to be released for the user.
   * <p>
   * Defaults to: <code>false</code>
   */
  SKIP_RELEASE_WITH_NO_JOBS(
    CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS, false),

  /**
   * Configure whether jobs for release on the release page of the 'SharpOsa'
   * client should show job costs.
   * <p>
   * Defaults to: <code>true</code>
   */
  RELEASE_SHOW_COST(CommonConfigOption.RELEASE_SHOW_COST, true),

  /**
   * Configure whether the checkbox for not preparing scan when scanning before
   * login should be checked by default.
   * <p>
   * Defaults to: <code>true</code>
   */
  SCAN_PROMPT_CHECKBOX_CHECKED(
    CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED, true),

  /**
   * Configure a user to be able to scan or copy more than once in one
   * transaction.
   * <p>
   * Defaults to: <code>false</code>
   */
  RESTRICTED_MULTIPLE_TXNS(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS, false),

  /**
   * Configure SharpOSA-specific ACL exclusions
   * <p>
   * Defaults to: <code>SETTINGS.WEB-SETTINGS,
   * #SYS.JOB-PROGRAM-STORE,#SYS.CLOCK,#SYS.KEYBOARD-SELECT,#SYS.USER-CONTROL,
   * #SYS.ENERGY-SAVE,
   * #SYS.OPERATION-SETTINGS,#SYS.DEVICE-SETTINGS,#SYS.COPY-SETTINGS,
   * #SYS.NETWORK-SETTINGS,#SYS.PRINTER-SETTINGS,
   * #SYS.IMAGESEND-OPERATION-SETTINGS,#SYS.IMAGESEND-SCANNER-SETTINGS,
   * #SYS.IMAGESEND-FAX-SETTINGS,#SYS.IMAGESEND-IFAX-SETTINGS,#SYS.DOC-FILING-SETTINGS,
   * #SYS.LIST-PRINT-ADMIN,
   * #SYS.SECURITY-SETTINGS,#SYS.PRODUCT-KEY,#SYS.ESCP-SETTINGS,
   * #SYS.ENABLE-DISABLE-SETTINGS,#SYS.FIELD-SUPPORT-SYSTEM,#SYS.CHANGE-ADMIN-PASSWORD,
   * #SYS.RETENTION-CALLING,
   * #SYS.OSA-SETTINGS</code>
   */
  ACL_DENY_ACCESS("acl-deny-access", true, DEFAULT_ACL_EXCLUSIONS),

  /**
   * Configure OSA Offline Awake interval. This sets how often Offline Awake
   * messages are sent to the client device
   * <p>
   * Defaults to: <code>5 minutes</code>
   */
  OFFLINE_AWAKE_INTERVAL_MINUTES("offline-awake-interval-minutes", true, MIN_INTERVAL_MINUTES,
    MAX_INTERVAL_MINUTES, 5),

  /**
   * Use this to get around a bug in the device firmware where the card number
   * is sent with a trailing newline character
   * <p>
   * Defaults to: <code>true</code>
   */
  CARD_NUMBER_ENDS_WITH_NEWLINE("card-number-ends-with-newline", true, true),

  /**
   * This sets whether restricted users can print on device
   */
  ALLOW_ON_DEVICE_PRINT("allow-on-device-print-for-restricted-users", true, false),

  /**
   * Do not set the X-Pcc-As-Authuser header. Instead the X-Pcc-As-Clientuser
   * header is set as the authenticated user and the X-Pcc-As-Accountname is
   * empty.
   */
  SECURITY_NATIVE_USER_AUTHENTICATION("security.native-user-authentication", true, true),

  /**
   * This is a fudge of seconds that get added to hold time of duplicate
   * authorize calls. When printing paralell to a
   * clientspool, authorize calls are redundant for the second queue and
   * this causes false errors. Using this can cause problems with
   * Approval Queues.
   * <p>
   * Defaults to: <code>0.3</code>
   */
  DUPLICATE_AUTHORIZE_SECS("duplicate-authorize-secs", true, 0.0d, 1.0d, 0.3d),

  /**
   * Enables high compression for scanned PDF documents
   * <p>
   * Defaults to: <code>false</code>
   */
  HIGH_COMPRESSION_SCAN("scan.high-compression.enabled", true, false),

  /**
   * Set the PDF option for scanned documents.
   * <p>
   * Allowed values: <code>PDF</code> and <code>PDFA</code>(default)
   */
  PDF_OPTION_SCAN("scan.pdf-option", true, "PDFA"),

  /**
   * When native job commits do not arrive within some time after the device has
   * accounted or denied the hold, user will be sent back to the login screen.
   * Increase this option if the device hangs with a message while the print job
   * is in progress. This could be common on slower devices.
   * <p>
   * Defaults to: <code>5</code>
   */
  TIMEOUT_NATIVE_JOB_SECS("timeout.native-job-commit.secs", true, MIN_TIMEOUT_SECONDS,
    MAX_TIMEOUT_SECONDS, 5),

  /**
   * String containing comma-separated key value pairs, where
   * key is the papersize and the value is the multiplier for page count
   * these values only apply to print jobs with paper sizes
   * these multiplied values apply to print accounting in both
   * client queue (before print job is authorized) and server queue (after authorize)
   * but values in print job metadata (as shown in job details page) remain unchanged
   * <p>
   * Defaults to: <code>A3:0.5,11X17:0.5,LEDGER:0.5</code>
   */
  PAGE_COUNT_MULTIPLIER("page-count-multiplier", true, DEFAULT_PAGE_COUNT_MULTIPLIER),

  /**
   * Use number pad on ID card login screen when 'requiring ID to be used'
   * <p>
   * Defaults to: <code>false</code>
   */
  ID_NUMBER_PAD("id.number-pad", true, false),

  /**
   * Use number pad on PIN login screen when 'requiring PIN to be used'
   * <p>
   * Defaults to: <code>false</code>
   */
  PIN_NUMBER_PAD("pin.number-pad", true, false);

  private static final String
      INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE =
      "Invalid configuration option value range";
  private static final String
      INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE =
      "Invalid configuration option default - less than minimum value";
  private static final String
      INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE =
      "Invalid configuration option default - greater than maximum value";

  private final String key;
  /**
   * For options built from their own key this is the inverse of safeToCopy. For options built from
   * a CommonConfigOption, both flags are copied from that option.
   */
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  /**
   * Every constructor sets this to a new empty set, and the getter hands out this same set.
   */
  private final Set<String> deviceTypes;

  /**
   * Null for options with no range. When set, the bounds are Integer or Double and match the type
   * of the default.
   */
  private final Object minValue;
  private final Object maxValue;
  private final Object defaultValue;

  /**
   * Sharp-specific string option. nonPropagate is always the inverse of safeToCopy.
   */
  SharpOsaConfigOption(final String key, final boolean safeToCopy, final String defaultValue) {
    this(key, safeToCopy, !safeToCopy, null, null, defaultValue);
  }

  SharpOsaConfigOption(final String key, final boolean safeToCopy, final boolean defaultValue) {
    this(key, safeToCopy, !safeToCopy, null, null, defaultValue);
  }

  /**
   * Boxed bounds must match the default's type. OFFLINE_AWAKE_INTERVAL_MINUTES passes ints
   * (Integer) and DUPLICATE_AUTHORIZE_SECS passes doubles (Double) through here.
   */
  SharpOsaConfigOption(final String key, final boolean safeToCopy, final Object minValue, final Object maxValue, final Object defaultValue) {
    this(key, safeToCopy, !safeToCopy, minValue, maxValue, defaultValue);
  }

  /**
   * Key and both flags come from the common option, so nonPropagate is not derived from safeToCopy
   * here.
   */
  SharpOsaConfigOption(final ExtDeviceConfigOption commonOption, final String defaultValue) {
    this(commonOption.getKey(), commonOption.isSafeToCopy(), commonOption.isNonPropagate(), null, null, defaultValue);
  }

  SharpOsaConfigOption(final ExtDeviceConfigOption commonOption, final boolean defaultValue) {
    this(commonOption.getKey(), commonOption.isSafeToCopy(), commonOption.isNonPropagate(), null, null, defaultValue);
  }

  /**
   * The int arguments box to Integer, so the range check takes its Integer branch. For example,
   * PERIOD_PING checks 1 <= 300 <= 3600.
   */
  SharpOsaConfigOption(final ExtDeviceConfigOption commonOption, final int minValue, final int maxValue, final int defaultValue) {
    this(commonOption.getKey(), commonOption.isSafeToCopy(), commonOption.isNonPropagate(), minValue, maxValue, defaultValue);
  }

  SharpOsaConfigOption(final String key, final boolean safeToCopy, final boolean nonPropagate, final Object minValue,
      final Object maxValue, final Object defaultValue) {

    // The check runs before any field is assigned. A failing option throws while the enum
    // initialises, so the whole enum fails to load.
    checkConfigOptionRange(minValue, maxValue, defaultValue);
    this.key = key;
    this.safeToCopy = safeToCopy;
    this.nonPropagate = nonPropagate;
    deviceTypes = new HashSet<>();

    this.minValue = minValue;
    this.maxValue = maxValue;
    this.defaultValue = defaultValue;
  }

  SharpOsaConfigOption(final String key, final boolean safeToCopy, final boolean nonPropagate,
      final Double minValue, final Double maxValue, final Object defaultValue) {

    // ====== check values range ======
    Preconditions.checkArgument(defaultValue != null,
        "Default configuration option cannot be null");
    Preconditions.checkArgument((minValue == null && maxValue == null)
            || ((minValue != null && maxValue != null)
            && minValue <= maxValue),
        INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
    Preconditions.checkArgument(
        minValue == null
            || ((defaultValue instanceof Double)
            && ((Double) defaultValue) >= minValue),
        INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
    Preconditions.checkArgument(
        (maxValue == null)
            || (((Double) defaultValue) <= maxValue),
        INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);

    this.key = key;
    this.safeToCopy = safeToCopy;
    this.nonPropagate = nonPropagate;
    deviceTypes = new HashSet<>();

    this.minValue = minValue;
    this.maxValue = maxValue;
    this.defaultValue = defaultValue;
  }

  /**
   * The default must not be null. When both bounds are given, all three values must share one
   * boxed type, Integer or Double, and min <= default <= max must hold.
   */
  private void checkConfigOptionRange(final Object minValue, final Object maxValue,
      final Object defaultValue) {

    Preconditions.checkArgument(defaultValue != null,
        "Default configuration option cannot be null");
    // If only one bound is given, no range or type check runs at all.
    if (minValue != null && maxValue != null) {
      if (minValue instanceof Integer
          && maxValue instanceof Integer
          && defaultValue instanceof Integer) {
        final Integer minIntValue = (Integer) minValue;
        final Integer maxIntValue = (Integer) maxValue;

        Preconditions.checkArgument(minIntValue <= maxIntValue,
            INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
        Preconditions.checkArgument(
            (Integer) defaultValue >= minIntValue,
            INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
        Preconditions.checkArgument(
            (Integer) defaultValue <= maxIntValue,
            INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);

      } else if (minValue instanceof Double
          && maxValue instanceof Double
          && defaultValue instanceof Double) {
        final Double minDoubleValue = (Double) minValue;
        final Double maxDoubleValue = (Double) maxValue;

        Preconditions.checkArgument(minDoubleValue <= maxDoubleValue,
            INVALID_CONFIG_OPTION_VALUE_RANGE_MESSAGE);
        Preconditions.checkArgument(
            (Double) defaultValue >= minDoubleValue,
            INVALID_CONFIG_OPTION_VALUE_LESS_THAN_MIN_MESSAGE);
        Preconditions.checkArgument(
            (Double) defaultValue <= maxDoubleValue,
            INVALID_CONFIG_OPTION_VALUE_GREATER_THAN_MAX_MESSAGE);

      } else {
        // Reached by mixed types, for example Integer bounds with a Double default, or by a type
        // other than Integer or Double.
        throw new IllegalArgumentException(
            "Mismatching types minimum, maximum and default values.");
      }
    }
  }

  /**
   * Retrieves the configName of the configuration option.
   */
  public String getKey() {
    return key;
  }

  @Override
  public boolean isSafeToCopy() {
    return safeToCopy;
  }

  @Override
  public boolean isNonPropagate() {
    return nonPropagate;
  }

  /**
   * Retrieves the supported device types
   */
  public Set<String> getDeviceTypes() {
    // Returns the live set, not a copy, so a change made through one caller is seen by every user
    // of this constant.
    return deviceTypes;
  }

  /**
   * For each constant only the check matching its default's type returns true. The unranged
   * options default to a String or a Boolean.
   */
  public boolean isString() {
    return defaultValue instanceof String;
  }

  public boolean isBoolean() {
    return defaultValue instanceof Boolean;
  }

  public boolean isInteger() {
    return defaultValue instanceof Integer;
  }

  public boolean isDouble() {
    return defaultValue instanceof Double;
  }

  /**
   * Retrieves the minimum integer value of the configuration option.
   */
  public int getMinIntegerValue() {
    // Throws for any option without Integer bounds, including the Double-ranged
    // DUPLICATE_AUTHORIZE_SECS.
    if (minValue instanceof Integer) {
      return (Integer) minValue;
    }

    throw new IllegalStateException(
        "No minimum value for configuration option" + name());
  }

  /**
   * Retrieves the maximum integer value of the configuration option.
   */
  public int getMaxIntegerValue() {
    if (maxValue instanceof Integer) {
      return (Integer) maxValue;
    }

    throw new IllegalStateException(
        "No maximum value for configuration option" + name());
  }

  /**
   * Retrieves the minimum double value of the configuration option.
   */
  public double getMinDoubleValue() {
    // Throws unless the bounds are Double. Only DUPLICATE_AUTHORIZE_SECS has them (0.0 to 1.0).
    if (minValue instanceof Double) {
      return (Double) minValue;
    }
    throw new IllegalStateException(
        "No minimum value for configuration option" + name());
  }

  /**
   * Retrieves the maximum double value of the configuration option.
   */
  public double getMaxDoubleValue() {
    if (maxValue instanceof Double) {
      return (Double) maxValue;
    }
    throw new IllegalStateException(
        "No maximum value for configuration option" + name());
  }

  /**
   * Retrieves the default value of the configuration option as a
   * double.
   */
  public double getDoubleDefault() {
    // Throws ClassCastException unless the default is a Double, so check isDouble first.
    return (Double) defaultValue;
  }

  /**
   * Retrieves the default value of the configuration option as an
   * int.
   */
  public int getIntegerDefault() {
    // Throws ClassCastException unless the default is an Integer, so check isInteger first.
    return (Integer) defaultValue;
  }

  /**
   * Retrieves the default value of the configuration option as a
   * boolean.
   */
  public boolean getBooleanDefault() {
    // Throws ClassCastException unless the default is a Boolean.
    return (Boolean) defaultValue;
  }

  /**
   * Retrieves the default value of the configuration option as a
   * string.
   */
  public String getStringDefault() {
    // Works for any default type. A Boolean gives "true" or "false", and PERIOD_PING gives "300".
    return defaultValue.toString();
  }

}
