/*
 * Lists the supported OSA N2 device variants. Each one pairs a license key string with the path of
 * the SOAP endpoint that serves it, and the values are fixed at construction and only read through
 * the two getters.
 */
package com.brarorex.device.web.sharposan2.osa;

public enum OsaDeviceType {
    SHARP_OSA_N2("eCGfMQyA5INvjQCWucGwQr5uXRByQgQq2tcALSruE2KtFtfn7KXnNfmmZQGDyZMRmKjvLTlUI/agRn5vkpSJLg==",
            "/device-web/sharp-osa-n2/soap"),
    /**
     * Shares both the license key and the endpoint path with SHARP_OSA_N2.
     */
    SHARP_OSA_N2_SFP("eCGfMQyA5INvjQCWucGwQr5uXRByQgQq2tcALSruE2KtFtfn7KXnNfmmZQGDyZMRmKjvLTlUI/agRn5vkpSJLg==",
            "/device-web/sharp-osa-n2/soap"),
    HP_OSA_N2("bUldPp/kjCHfPO1j55bCh76g7cB4gzEWYBdDWGg+cqtWxjJQ7VV5Nuh3SWBXYc2Uk3lhmLfaY2Tet5KpPFM86g==",
            "/device-web/hp-osa-n2/soap"),
    TOSHIBA_ECONN_N2("13FFSQcO9zIFs6Po3zNvXfxcvVqhZx88oyjubHykZJaWSINe1GTtW4IW+mxmAIK0LIZQDuBx/YEKuDOf3B5iRA==",
            "/device-web/toshiba-econnect-n2/soap");

    private final String licenseKey;
    private final String endpointURI;

    OsaDeviceType(String licenseKey, String endpointURI) {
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
