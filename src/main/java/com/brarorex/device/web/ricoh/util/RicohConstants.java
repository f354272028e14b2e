/*
 * String constants for the device web module: dotted message keys for device statuses and errors,
 * a paper-size error code, a logo resource path, a URI prefix and the prefix that RicohUtils adds
 * to every device config key.
 */
package com.brarorex.device.web.ricoh.util;

public class RicohConstants {

  public static final String MODULE_URI_PREFIX = "ricoh";


  /**
   * Each MESSAGE_ value is a lookup key, not display text, so renaming one needs a matching change
   * wherever the key is resolved.
   */
  public static final String MESSAGE_DEVICE_STATUS_USER_LOGGED_IN =
      "ricoh.device-status.user-logged-in";

  public static final String MESSAGE_DEVICE_STATUS_AWAITING_LOGIN =
      "ricoh.device-status.awaiting-login";

  public static final String MESSAGE_UPGRADE_ERROR_GENERATION_2 =
      "ricoh.upgrade-error.generation-2";

  public static final String MESSAGE_UPGRADE_ERROR_GENERATION_2_LINK_TEXT =
      "ricoh.upgrade-error.generation-2-link-text";

  public static final String MESSAGE_ERROR_INVALID_CREDENTIALS =
      "ricoh.error.invalid-credentials";

  public static final String MESSAGE_ERROR_UNKNOWN_DEVICE = "ricoh.error.unknown-device";

  public static final String MESSAGE_ERROR_EMPTY_CREDENTIALS = "ricoh.error.empty-credentials";

  public static final String MESSAGE_UPGRADE_ERROR_COMMUNICATION_FAILURE =
      "ricoh.upgrade-error.communication-failure";

  public static final String MESSAGE_ERROR_DEVICE_UNREACHABLE = "ricoh.error.device.unreachable";

  public static final String MESSAGE_ERROR_UNABLE_TO_COMMUNICATE_WITH_DEVICE =
      "ricoh.error.unable-to-communicate-with-device";

  public static final String MESSAGE_ERROR_DEVICE_CONFIGURATION =
      "ricoh.error.invalid-device-details";

  public static final String MESSAGE_ERROR_FAILED_TO_CREATE_INSTALLER =
      "ricoh.error.failed-to-create-installer";

  /* The next 2 are for when we cannot detect paper size */
  public static final String MESSAGE_ERROR_CANNOT_DETECT_PAPER_SIZE =
      "ricoh.scan.error.cannot-detect-paper-size";

  /**
   * Unlike the dotted keys above, this is an underscore-style code string, so it should be kept
   * exactly as written.
   */
  public static final String CANNOT_DETECT_PAPER_SIZE_ERROR = "cannot_detect_original_size";

  public static final String CUSTOM_LOGO = "device/ricoh/logo.png";

  /**
   * RicohUtils.getDeviceConfigKey puts this in front of an option key, so an option with key "x"
   * is stored as "ext-device.ricoh.x". The trailing dot is what separates the prefix from the key.
   */
  public static final String CONFIG_PREFIX = "ext-device.ricoh.";
}
