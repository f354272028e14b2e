package com.brarorex.device.api;

/**
 * <p> Defines the backing URL pattern for the newest version of the Device API. This is the default version of the
 * API. Therefore, all APIs which are available with this version should be defined in API controllers at
 * URL path <code>/device-api{@value PATTERN}</code>.
 *
 * <p> This version of the API uses the OAuth 2.0 authentication protocol. A variable path and headers are no longer
 * included in the request as Version 1 was.
 *
 * <p> Security for this version is two-pronged, coming from
 * <ol>
 *  <li>SSL certificates, ensuring the server is authentic
 *  <li>OAuth 2.0 credentials, ensuring the client is authentic
 * </ol>
 *
 * <p> An HTTP client must be properly authenticated in Version 2 for all protected resources. This is
 * done by sending a "Authorization" header with each request with a value <code>"Bearer [access-token]"</code>.
 *
 * <p> Note that while the versioning pattern is included in the request path, the version deployment and support
 * itself is not. Therefore, do not define any version requirements in API controllers by annotating the type or method
 * with {@link com.brarorex.device.api.version.MediaTypeVersion @MediaTypeVersion}.
 */
public final class VersionTwo {


    /**
     * The backing URL pattern for this version of the Device API. This should <b>not</b> include the guaranteed parent
     * path of <code>/device-api</code>
     */
    public static final String PATTERN = "/v2";

    /**
     * The minimum version of device API supported in the current release and higher, must include all patch numbers and
     * "2." prefix.
     */
    public static final String MINIMUM_VERSION = "2.0.0";
    /**
     * Matches the last entry of VERSION_RELEASE_HISTORY. VARIABLE_PATTERN accepts only "2.0.0" and
     * "2.1.0", so a newer value here is not matched by that pattern unless the pattern changes as
     * well.
     */
    public static final String CURRENT_VERSION = "2.1.0";
    /**
     * Path variable pattern matching the supported 2.x versions of the Device API.
     */
    static final String VARIABLE_PATTERN ="version:2\\.[0-1]\\.0";


    /**
     * Released 2.x versions in ascending order, running from MINIMUM_VERSION to CURRENT_VERSION.
     * These are the same two versions VARIABLE_PATTERN matches.
     */
    static final String[] VERSION_RELEASE_HISTORY = new String[]{
            "2.0.0", "2.1.0"
    };

    /**
     * Holds constants only and is never instantiated.
     */
    private VersionTwo() { }
}
