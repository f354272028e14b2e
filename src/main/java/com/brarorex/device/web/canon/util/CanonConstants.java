/*
 * Shared fixed values for the Canon device web module: a URI prefix, the lowest accepted embedded
 * version, HTTP and HTTPS ports, message keys, and logo and stylesheet paths.
 */
package com.brarorex.device.web.canon.util;

/**
 * Canon constants.
 */
public interface CanonConstants {

    String MODULE_URI_PREFIX = "canon-meap";
    /**
     * The lowest embedded version CanonUtils accepts; keep at most three numeric parts, since the
     * check indexes the device's three parts by this value.
     */
    String EMBEDDED_VERSION_COMPATIBLE = "1.0.0";

    int HTTP_PORT = 8000;
    int HTTPS_PORT = 8443;

    String MESSAGE_EMBEDDED_INCOMPATIBLE = "canon.meap.embedded.incompatible";
    String MESSAGE_DEVICE_STATUS_USER_LOGGED_IN = "canon.meap.device-status.user-logged-in";
    String MESSAGE_DEVICE_STATUS_AWAITING_LOGIN = "canon.meap.device-status.awaiting-login";

    String CUSTOM_LOGO = "device/canon/logo.png";
    String STYLE_SOURCE = "/device-web/css/canon/style.css";
}
