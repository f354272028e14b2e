/*
 * Holds the fixed strings and numbers shared by the module's web layer: URI paths, configuration
 * key prefixes, HTTP header names and ports, query parameter names, and script, style and layout
 * resource paths. Most paths are built from the Sharp module prefix, with Toshiba copies for the
 * prefix, config key and SOAP endpoint only.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.sharposan2.util.UrlUtil;

public final class SharpOsaN2ServerConstants {

  public static final String MODULE_URI_PREFIX = "sharp-osa-n2";
  public static final String MODULE_URI_PREFIX_TOSHIBA = "toshiba-econnect-n2";
  /**
   * Evaluates to "/device-web/sharp-osa-n2", so SOAP_ENDPOINT_URI below becomes
   * "/device-web/sharp-osa-n2/soap".
   */
  public static final String ABSOLUTE_URI_PREFIX = "/device-web/" + MODULE_URI_PREFIX;
  public static final String ABSOLUTE_URI_PREFIX_TOSHIBA = "/device-web/" + MODULE_URI_PREFIX_TOSHIBA;
  /**
   * The trailing dot lets key suffixes be appended directly, giving keys such as
   * "ext-device.sharp-osa-n2.<name>".
   */
  public static final String CONFIG_PREFIX = "ext-device." + MODULE_URI_PREFIX + '.';
  public static final String CONFIG_PREFIX_TOSHIBA = "ext-device." + MODULE_URI_PREFIX_TOSHIBA + '.';
  public static final String OSA_APP_ID_PREFIX = "OSA_APPLICATION_";
  public static final String OSA_APP_MAIN_MODE = "SHARP_OSA";
  public static final String SOAP_ENDPOINT_URI = ABSOLUTE_URI_PREFIX + "/soap";
  public static final String SOAP_ENDPOINT_URI_TOSHIBA = ABSOLUTE_URI_PREFIX_TOSHIBA + "/soap";
  /**
   * Filled with String.format and an integer, e.g. 5 gives "/device-web/sharp-osa-n2/5/login"; it
   * has no Toshiba counterpart.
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
   * The %s takes the target path for a "redirect:" view result.
   */
  public static final String REDIRECT_PATH_TEMPLATE = "redirect:%s";
  public static final String DEVICE_ID_QUERY_PARAMETER = "DeviceId";
  public static final String UI_SESSION_ID_QUERY_PARAMETER = "UISessionId";
  public static final String DEVICE_NAME_QUERY_PARAMETER = "name";
  public static final String CARD_NUMBER_QUERY_PARAMETER = "cardnumber";
  public static final String SFP_QUERY_PARAMETER = "sfp";
  public static final String RESOURCE_PATH = "sharp";
  /**
   * Computed through UrlUtil once, when this class is initialized, so later changes cannot alter
   * it.
   */
  public static final String LOGIN_LAYOUT = UrlUtil.getResourcePath("login-layout");
  public static final String STYLE_SOURCE = "/device-web/css/sharp/style.css";
  private static final String SCRIPT_PATH = "/device-web/js/";
  public static final String KEYBOARD_HELPER_SCRIPT = SCRIPT_PATH + UrlUtil.getResourcePath("keyboard-helper.js");

  private SharpOsaN2ServerConstants() {}

}
