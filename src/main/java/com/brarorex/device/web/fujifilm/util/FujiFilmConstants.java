/*
 * Shared constants for the device integration: minimum versions, vendor names, ports, session and
 * scan timeouts, plugin artifact and identifier names, config key prefixes and folder states. As
 * interface fields they are implicitly public, static and final.
 */
package com.brarorex.device.web.fujifilm.util;

public interface FujiFilmConstants {

    /**
     * The generation minimum is a number, while the next two minimums are dotted version strings.
     */
    double MIN_GEN_VERSION = 11.0;
    String MIN_SSMI_VERSION = "1.21.0";
    String MIN_SJFI_VERSION = "3.5.0";

    String VENDOR_FUJIFILM = "FUJIFILM";
    String VENDOR_FUJIXEROX = "FUJIXEROX";
    String VENDOR_KATUN = "KATUN";
    String VENDOR_PAPERCUT = "PaperCut Software";

    int HTTP_PORT = 80;
    int HTTPS_PORT = 443;

    int EXCLUSIVE_SESSION_EXPIRY_SECS = 120;    // 2 mins

    boolean EXCLUSIVE_SESSION_JOB_RESTRICTION = true;

    int MIN_REBOOT_WAIT_SECS = 10;

    /**
     * Scan transfer timeouts are in minutes: a default of 5 with an upper bound of 15.
     */
    int DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS = 5;
    int MAX_SCAN_TRANSFER_TIMEOUT_MINS = 15;

    int DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS = 30; // 30 secs.

    String AUTH_XCP_PLUGIN_ARTIFACT = "auth-xcp.zip";
    String AUTH_CUSTOM_SERVICE_ARTIFACT = "PaperCut_Auth.zip";
    String AUTH_CUSTOM_SERVICE_NAME = "AIP_52050";
    String AUTH_CUSTOM_SERVICE_DESCRIPTION = "PaperCut Print Management Software";
    String XCP_PLUGIN_IDENTIFIER = "52051-biz.papercut.pcng.ext.device.fb.aip.login";
    String PLUGIN_PROPERTIES = "plugin.properties";
    String PLUGIN_VERSION = "Plugin-Version";
    String PLUGIN_NAME = "Plugin-Name";
    String PLUGIN_ID = "Plugin-Id";
    String DEFAULT_VALUE_MARKER = "DEFAULT";
    /**
     * Vendor-specific config keys are formed under these prefixes.
     */
    String FUJIFILM_CONFIG_PREFIX = "ext-device.fujifilm.";
    String KATUN_CONFIG_PREFIX = "ext-device.katun.";
    String SESSION_TOKEN_SEPARATOR = "-";

    String LINKAGE_WS_PATH = "/device-web/fb-ws/linkage";
    String SERVICE_IS_PROCESSING = "Service is processing.";

    /**
     * EMPTY doubles as the fallback that APIUtils.getState returns for missing or unrecognised
     * folder states.
     */
    enum FolderState {
        EMPTY,
        UPDATING,
        READY
    }
}
