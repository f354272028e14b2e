/*
 * Defines the device configuration options, each with a property key, a flag for whether its value
 * may be copied, a flag for whether it is kept from propagating, and a set of device types. The
 * two-argument constructor ties propagation to copying, so a copyable option also propagates and a
 * non-copyable one does not. The three-argument constructor sets the two independently. The
 * accessors return the values as stored, including the live device type set.
 */
package com.brarorex.device.web.konica.config;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum KonicaConfigOption implements ExtDeviceConfigOption {

  /**
   * Two-argument form: true means copyable and propagated, so this option gives isSafeToCopy true
   * and isNonPropagate false.
   */
  LOGIN_SHOW_USER_LIST("login.show-user-list", true),
  LOGIN_CONFIRMATION_ENABLED("login.confirmation.enabled", true),

  /**
   * This group of application numbers and OpenAPI connection settings is not copyable but still
   * propagates, since each passes safeToPropagate true.
   */
  APPNO_PULLPRINT("appno.pullprint", false, true),
  APPNO_AUTH("appno.auth", false, true),
  OPENAPI_SSLPORT("openapi.sslport", false, true),
  OPENAPI_NON_SSLPORT("openapi.non-sslport", false, true),
  OPENAPI_SSL_ENABLED("openapi.ssl.enabled", false, true),
  OPENAPI_USERNAME("openapi.username", false, true),
  OPENAPI_PASSWORD("openapi.password", false, true),

  MESSAGE_WELCOME_LINE1("message.welcome.line1", true),
  MESSAGE_WELCOME_LINE2("message.welcome.line2", true),
  AUTH_SCREEN_TITLE("auth.screen.title", true),

  /**
   * Mixed group: most entries use the two-argument form, while the card decoder, media info,
   * host-based login and keyboard entries are not copyable yet propagate.
   */
  CARD_DECODER_HID("card-decoder-hid", false, true),
  SKIP_SETUP("skip-setup", true),
  APP_BUTTON_TITLE("app-button.title", true),
  APP_RELEASE_TITLE("app-release.title", true),
  APP_SCAN_TITLE("app-scan.title", true),
  USERNAME_BUTTON_LABEL("username-button.label", true),
  PASSWORD_BUTTON_LABEL("password-button.label", true),
  ID_NUMBER_BUTTON_LABEL("id-number-button.label", true),
  AVOID_ADDITIONAL_MEDIA_INFO("avoid-additional-media-info", false, true),
  PAPER_SIZE_LARGE("paper-size.large", true),
  PAPER_SIZE_REGULAR("paper-size.regular", true),
  DUPLEX_DETECTION("duplex.detection", true),
  LOGIN_SHOW_ACCOUNT_LIST("login.show-account-list", true),
  LOGIN_SHOW_ACCOUNT("login.show-account", true),
  RESTRICTED_MAX_PAGES_PER_LOGIN("restricted.max-pages-per-login", true),
  LOGIN_SHOW_ACCOUNT_CODE("login.show-account-code", true),
  LOGIN_SHOW_ACCOUNT_SEARCH("login.show-account-search", true),
  LOGIN_ALLOW_ACCOUNT_LIST("login.allow-account-list", true),
  LOGIN_HOST_BASED_ENABLED("login.host-based.enabled", false, true),
  LOGIN_PRIORITISE_CARD("login.prioritise-card", true),
  LOGIN_HOST_BASED_AUTH_ENABLED("login.host-based-authentication.enabled", true),
  DISPLAY_BALANCE("display-balance", true),
  TIMEOUT_ESCROW_MINS("timeout.escrow.mins", true),
  TIMEOUT_LATE_JOB_MINS("timeout.late-job.mins", true),
  COMPATIBILITY_MODE("compatibility-mode", true),
  CARD_DECODER_FORCE_MODE("card-decoder-force-mode", true),
  LOGIN_CONFIRMATION_MESSAGE("login-confirmation-message", true),
  HOST_BASED("host-based", true),
  ADAPTIVE_KEYBOARD("keyboard-adaptive", false, true),

  /**
   * All copyable and propagated except the A4 device type option, which is not copyable but
   * propagates.
   */
  MAX_STORED_SESSIONS("login.max-stored-sessions", true),
  MAX_SESSION_AGE_DAYS("login.max-session-age-days", true),
  DELETE_SESSIONS_ON_REGISTER("login.delete-sessions-on-register", true),
  TRACK_PARTIAL_JOBS("logs.track-partial-jobs", true),
  LOGS_ACCEPT_AFTER_LOGOUT_MINS("logs.accept-after-logout.mins", true),
  APPNO_AUTO_OVERWRITE("appno.auto-overwrite", true),
  APPNO_AUTO_REGISTERING("appno.auto-registering", true),
  FORCE_APP_REGISTRATION("force-app-registration", true),
  LOGOUT_BEFORE_APP_REGISTRATION("logout-before-app-registration", true),
  LOGOUT_ON_NET_READER_SWIPE("logout-on-network-reader-swipe", true),
  KEEP_DEVICE_SETTINGS("keep-device-settings", true),
  URL_CHANGE_RETRY_PERIOD("period.url-change-retry", true),
  CUSTOM_MY_PANEL("custom-my-panel", true),
  KM_LIMIT_DEVICE_FUNCTION_ON_ZERO_BALANCE("limit-device-function.zero-balance", true),
  KM_ELASTIC_BALANCE("elastic-balance", true),
  KM_CARD_DECODE_SCHEME("card-decode-scheme", true),
  KM_DELETE_SESSION_BATCH_SIZE("delete-session.batch-size", true),
  KM_DEVICE_TYPE_A4("device-type-a4", false, true),
  KM_AUTH_PUBLIC_SETTING("auth.public-setting", true),
  KM_DELIVER_SCAN_ON_LOGOUT("deliver-scan-on-logout", true),
  KM_HIDE_CANCEL_BUTTON_ON_SCAN("scan.hide-cancel-button", true),
  KM_ENABLE_SCREEN_LOGOUT_BUTTON("enable.screen-logout-button", true),
  KM_USER_AUTH_OVERRIDING("user-auth.auto-override", true),
  KM_ENABLE_AUTO_SUBMIT_AT_LOGIN("login.enable-auto-submit", true),
  KM_ALLOW_THIRD_PARTY_PULLPRINT_APPS("allow-third-party-pullprint-apps", true),
  KM_ALLOW_THIRD_PARTY_SCAN_APPS("allow-third-party-scan-apps", true),
  KM_INTERNAL_ERR_HANDLING_ENABLED("internal-error-handling.enabled", true),
  KM_INTERNAL_ERR_HANDLING_MSG("internal-error-handling.message", true),
  SCAN_PROMPT_CHECKBOX_CHECKED("scan.prompt.checkbox.checked", true),
  SCAN_ADDITIONAL_PAGES_CHECKBOX_CHECKED("scan.additional-pages.checkbox.checked", true),
  KM_USE_HIGH_SECURITY_PORT("use-high-security-port", true),
  DELETE_JOB_ON_INSUFFICIENT_CREDIT("delete-job-on-insufficient-credit", true),

  /**
   * Browser settings: all copyable and propagated except certificate ids, which is neither
   * copyable nor propagated, so its isNonPropagate is true.
   */
  BROWSER_ENABLED("browser.enabled", true),
  BROWSER_SCREEN_HEIGHT("browser.screen-height", true),
  BROWSER_SCREEN_WIDTH("browser.screen-width", true),
  BROWSER_CONNECTION_TIMEOUT_SECS("browser.connection-timeout.secs", true),
  BROWSER_HEADER_COLOR("browser.header-color", true),
  BROWSER_HEADER_TEXT_COLOR("browser.header-text-color", true),
  BROWSER_HEADER_IMAGE_COLOR("browser.header-image-color", true),
  BROWSER_SHOW_HOSTNAME("browser.show-hostname", true),
  BROWSER_SHOW_STATUS_BAR("browser.show-status-bar", true),
  BROWSER_SHOW_LOGOUT_BUTTON("browser.show-logout-button", true),
  BROWSER_SHOW_BACK_BUTTON("browser.show-back-button", true),
  BROWSER_CERTIFICATE_IDS("browser.certificate-ids", false, false),
  BROWSER_FAST_LOGIN_FLOW_ENABLED("browser.enable-fast-login-flow", true),
  BROWSER_SUPPRESS_HOME_SCREEN("browser.suppress-home-screen", true),
  BROWSER_SHOW_SHA1_MESSAGE("browser.show-sha1-message", true),
  BROWSER_INTEGSCAN_COMPACTPDF("browser.scanning-compact-pdf", true),
  BROWSER_DEVICE_FUNCTION_BUTTON_TITLE("browser.device-function-button.title", true),
  BROWSER_INTEGRATED_SCANNING_BUTTON_TITLE("browser.integrated-scanning-button.title", true),
  BROWSER_INTEGSCAN_MERGEPDF("browser.scanning-merge-pdf", true),
  BROWSER_INTEGSCAN_MERGETIFF("browser.scanning-merge-tiff", true),
  BROWSER_CHROMIUM_POPUP_KEYBOARD("browser.chromium.popup-keyboard", true),
  BROWSER_CUSTOM_LOGO_FILENAME("browser.custom-logo-filename", true);

  /**
   * key is the property name returned by getKey, separate from the constant's own name.
   */
  private final String key;
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  private final Set<String> deviceTypes;

  KonicaConfigOption(final String key, final boolean safeToCopy) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    // Copying and propagation are tied here: safeToCopy false also makes nonPropagate true.
    nonPropagate = !safeToCopy;
    // Each constant starts with its own empty mutable set; nothing in this enum fills it.
    deviceTypes = new HashSet<>();
  }

  KonicaConfigOption(final String key, final boolean safeToCopy, final boolean safeToPropagate) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    // Stored inverted, so isNonPropagate answers the negation of what was passed; safeToPropagate
    // true gives false.
    nonPropagate = !safeToPropagate;
    deviceTypes = new HashSet<>();
  }

  public String getKey() {
    return key;
  }

  public boolean isSafeToCopy() {
    return safeToCopy;
  }

  public boolean isNonPropagate() {
    return nonPropagate;
  }

  /**
   * Returns the stored set itself; because each constant is a single instance, additions made
   * through it are seen by every later caller in the same JVM.
   */
  public Set<String> getDeviceTypes() {
    return deviceTypes;
  }
}
