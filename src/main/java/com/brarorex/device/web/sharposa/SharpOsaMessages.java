/*
 * Holds message keys rather than display text, grouped into scan, session manager, device status
 * and web app sections. The class is final and has a private constructor, so only its constants
 * are ever used.
 */
package com.brarorex.device.web.sharposa;

/**
 * Message keys for the Sharp OSA driver.
 */
public final class SharpOsaMessages {

  // Scan Messages
  public static final String SCAN_PLACE_ORIGINAL = "sharp-osa.scan.error.place-source";

  public static final String SCAN_MULTIPLE_JOBS_FOUND = "sharp-osa.scan.error.no-multiple-jobs";

  // Session Manager Messages
  public static final String INCOMPATIBLE_BROWSER = "sharp-osa.validation.browser.not-browser-n2";

  public static final String INCOMPATIBLE_FIRMWARE =
      "sharp-osa.session-manager.incompatible-firmware-2";
  public static final String INCOMPATIBLE_DEVICE =
      "sharp-osa.session-manager.incompatible-device-2";

  // Device Status
  public static final String DEVICE_STATUS_ERROR = "sharp-osa.device-status.device-error-2";
  public static final String DEVICE_BUSY =
      "sharp-osa.device-status.device-busy";

  public static final String INVALID_LICENSE =
      "sharp-osa.session-manager.invalid-license-2";

  public static final String NO_ACM = "sharp-osa.session-manager.no-acm";

  public static final String AWAITING_LOGIN = "sharp-osa.device-status.awaiting-login";

  public static final String AWAITING_LOGIN_DISPLAY = "sharp-osa.device-status.awaiting-login-display";
  public static final String LOGGED_IN = "sharp-osa.device-status.user-logged-in";

  public static final String WAIT_FOR_COMPLETION = "sharp-osa.scan.error.wait-for-completion";

  // Web App Messages
  public static final String REGISTRATION_ERROR = "sharp-osa.validation.device-id.not-n2";
  /**
   * LE counterpart of INCOMPATIBLE_DEVICE, with its own key so LE devices can be shown a different
   * message.
   */
  public static final String INCOMPATIBLE_DEVICE_LE =
    "sharp-osa.session-manager.incompatible-device-le-2";

  /**
   * LE counterpart of REGISTRATION_ERROR; the key ends in not-le instead of not-n2.
   */
  public static final String REGISTRATION_ERROR_LE = "sharp-osa.validation.device-id.not-le";

  public static final String CHECK_SERVER_LOGS =
      "sharp-osa.generic-error.check-server-logs";

  /**
   * Private constructor to
   * prevent instantiation.
   */
  private SharpOsaMessages() {
  }
}
