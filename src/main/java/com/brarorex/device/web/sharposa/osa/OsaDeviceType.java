/*
 * Supported device families, each bound to a license key string and to the relative SOAP endpoint
 * path its web service is served on.
 */
package com.brarorex.device.web.sharposa.osa;

public enum OsaDeviceType {
    SHARP_OSA_N2(
            "eCGfMQyA5INvjQCWucGwQr5uXRByQgQq2tcALSruE2KtFtfn7KXnNfmmZQGDyZMRmKjvLTlUI/agRn5vkpSJLg==",
            "/device-web/sharp-osa-n2/soap"),
    /**
     * This entry shares both its key and its endpoint with SHARP_OSA_N2, so the two differ only as
     * constants.
     */
    SHARP_OSA_N2_SFP(
            "eCGfMQyA5INvjQCWucGwQr5uXRByQgQq2tcALSruE2KtFtfn7KXnNfmmZQGDyZMRmKjvLTlUI/agRn5vkpSJLg==",
            "/device-web/sharp-osa-n2/soap"),
    HP_OSA_N2(
            "bUldPp/kjCHfPO1j55bCh76g7cB4gzEWYBdDWGg+cqtWxjJQ7VV5Nuh3SWBXYc2Uk3lhmLfaY2Tet5KpPFM86g==",
            "/device-web/hp-osa-n2/soap"),
    TOSHIBA_ECONN_N2(
            "13FFSQcO9zIFs6Po3zNvXfxcvVqhZx88oyjubHykZJaWSINe1GTtW4IW+mxmAIK0LIZQDuBx/YEKuDOf3B5iRA==",
            "/device-web/toshiba-econnect-n2/soap"),
    /**
     * This entry carries the same key string as the other Sharp entries but has its own endpoint
     * path.
     */
    SHARP_OSA_LE(
            "eCGfMQyA5INvjQCWucGwQr5uXRByQgQq2tcALSruE2KtFtfn7KXnNfmmZQGDyZMRmKjvLTlUI/agRn5vkpSJLg==",
            "/device-web/sharp-osa-le/soap");

    private final String licenseKey;
    private final String endpointURI;

    private OsaDeviceType(final String licenseKey, final String endpointURI) {
        this.licenseKey = licenseKey;
        this.endpointURI = endpointURI;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getEndpointURI() {
        return endpointURI;
    }
}
