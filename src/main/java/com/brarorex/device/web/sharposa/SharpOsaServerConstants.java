/*
 * Holds the string and port constants shared by the three device modules (Sharp OSA n2, Toshiba
 * eConnect n2, Sharp OSA LE): URI prefixes, configuration key prefixes, SOAP endpoint paths, query
 * parameter names and static resource paths. Derived values are built by concatenation, so
 * changing a module prefix changes its absolute URI, config prefix and SOAP endpoint together.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.sharposa.util.UrlUtil;

public final class SharpOsaServerConstants {

  public static final String MODULE_URI_PREFIX = "sharp-osa-n2";
  public static final String MODULE_URI_PREFIX_TOSHIBA = "toshiba-econnect-n2";
  public static final String MODULE_URI_PREFIX_LE = "sharp-osa-le";
  public static final String MINIMUM_OSA_VERSION_LE = "LE 2.0";
  /**
   * Absolute prefixes are rooted at /device-web, for example "/device-web/sharp-osa-n2".
   */
  public static final String ABSOLUTE_URI_PREFIX = "/device-web/" + MODULE_URI_PREFIX;
  public static final String ABSOLUTE_URI_PREFIX_TOSHIBA = "/device-web/" + MODULE_URI_PREFIX_TOSHIBA;
  public static final String ABSOLUTE_URI_PREFIX_LE = "/device-web/" + MODULE_URI_PREFIX_LE;
  /**
   * Ends in a dot so a key name can be appended directly, giving for example
   * "ext-device.sharp-osa-n2.someKey".
   */
  public static final String CONFIG_PREFIX = "ext-device." + MODULE_URI_PREFIX + ".";
  public static final String CONFIG_PREFIX_TOSHIBA = "ext-device." + MODULE_URI_PREFIX_TOSHIBA + ".";
  public static final String CONFIG_PREFIX_LE = "ext-device." + MODULE_URI_PREFIX_LE + ".";
  public static final String OSA_APP_ID_PREFIX = "OSA_APPLICATION_";
  public static final String OSA_APP_MAIN_MODE = "SHARP_OSA";
  public static final String SOAP_ENDPOINT_URI = ABSOLUTE_URI_PREFIX + "/soap";
  public static final String SOAP_ENDPOINT_URI_TOSHIBA = ABSOLUTE_URI_PREFIX_TOSHIBA + "/soap";
  public static final String SOAP_ENDPOINT_URI_LE = ABSOLUTE_URI_PREFIX_LE + "/soap";
  /**
   * Filled with String.format and an integer; for 7 this yields
   * "/device-web/sharp-osa-n2/7/login". The scan-upload template follows the same form.
   */
  public static final String LOGIN_PAGE_URI_TEMPLATE = ABSOLUTE_URI_PREFIX + "/%d/login";
  public static final String SCAN_APP_URI_AFFIX = "/scan-app";
  public static final String SCAN_UPLOAD_URI_TEMPLATE = ABSOLUTE_URI_PREFIX + "/%d/scan-upload";

  public static final String HTTP_REQUEST_HEADER_USER_AGENT = "User-Agent";
  public static final String REQUIRED_USER_AGENT_FOR_HTTP_RESPONSE = "NetFront";
  public static final String HOST_HEADER_NAME = "Host";
  public static final int HTTP_PORT = 80;
  public static final int HTTPS_PORT = 443;
  /**
   * Formatted with a target path to produce a Spring MVC view name that redirects, for example
   * "redirect:/device-web/sharp-osa-n2".
   */
  public static final String REDIRECT_PATH_TEMPLATE = "redirect:%s";

  public static final String DEVICE_ID_QUERY_PARAMETER = "DeviceId";
  public static final String UI_SESSION_ID_QUERY_PARAMETER = "UISessionId";
  public static final String DEVICE_NAME_QUERY_PARAMETER = "name";
  public static final String CARD_NUMBER_QUERY_PARAMETER = "cardnumber";
  public static final String SFP_QUERY_PARAMETER = "sfp";

  public static final String RESOURCE_PATH = "sharp";
  public static final String RESOURCE_PATH_LE = "sharp-osa-le";
  public static final String LOGIN_LAYOUT = UrlUtil.getResourcePath("login-layout");
  /**
   * Stylesheet paths for n2 and LE differ only in the resource folder, "sharp" versus
   * "sharp-osa-le".
   */
  public static final String STYLE_SOURCE = "/device-web/css/" + RESOURCE_PATH + "/style.css";
  public static final String STYLE_SOURCE_LE = "/device-web/css/" + RESOURCE_PATH_LE + "/style.css";

  private static final String SCRIPT_PATH = "/device-web/js/";
  /**
   * The n2 script path uses the single-argument getResourcePath, while the LE scripts pass
   * RESOURCE_PATH_LE explicitly.
   */
  public static final String KEYBOARD_HELPER_SCRIPT = SCRIPT_PATH + UrlUtil.getResourcePath("keyboard-helper.js");
  public static final String KEYBOARD_HELPER_SCRIPT_LE = SCRIPT_PATH + UrlUtil.getResourcePath(RESOURCE_PATH_LE, "keyboard-helper.js");
  public static final String COMMON_SCRIPT_LE = SCRIPT_PATH + UrlUtil.getResourcePath(RESOURCE_PATH_LE, "common.js");
  public static final String PAGINATION_SCRIPT_LE = SCRIPT_PATH + UrlUtil.getResourcePath(RESOURCE_PATH_LE, "pagination.js");
  public static final String POLYFILL_LE = SCRIPT_PATH + UrlUtil.getResourcePath(RESOURCE_PATH_LE, "polyfill.js");
  
  /**
   * Private so the class serves only as a constant holder.
   */
  private SharpOsaServerConstants() {
  }
}
