package com.brarorex.device.api;

/**
 * Contains constant values used in various Device API controllers that don't have
 * a better place to live.
 */
public final class ApiConstants {


    /** The key lookup for a device ID in request parameters */
    public static final String DEVICE_ID = "deviceId";

    /** The key lookup for a session ID in request parameters */
    public static final String SESSION_ID = "sessionId";

    /** The key lookup for a version number in request parameters */
    public static final String VERSION = "version";

    // variables related to security
    public static final String SERVLET_NAME = "device-api";
    /**
     * Resolves to "/device-api". Every security path below is built from it, so renaming
     * SERVLET_NAME moves all of them.
     */
    public static final String SERVLET_PATH = "/" + SERVLET_NAME;
    public static final String OAUTH_SECURITY_SECURE_PATH = SERVLET_PATH + VersionTwo.PATTERN + "/**";
    /**
     * Same pattern as the security secure path.
     */
    public static final String OAUTH_RESOURCE_SECURE_PATH = OAUTH_SECURITY_SECURE_PATH;
    public static final String OAUTH_SECURITY_OAUTH_PATH = SERVLET_PATH + VersionTwo.PATTERN + "/oauth/**";
    /**
     * Resolves to "/device-api/v2/oauth/token".
     */
    public static final String OAUTH_SECURITY_OAUTH_TOKEN_PATH = SERVLET_PATH + VersionTwo.PATTERN + "/oauth/token";

    // path excluded from security
    public static final String OAUTH_SECURITY_IGNORE_PATH = SERVLET_PATH + "/v2/apis";


    private ApiConstants() {
    }
}
