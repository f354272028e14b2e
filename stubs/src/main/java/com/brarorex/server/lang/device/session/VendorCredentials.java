/* Stands in for the host application server: what a device app sends to open a version 1 device API session. */
package com.brarorex.server.lang.device.session;

import jakarta.validation.constraints.NotBlank;

public class VendorCredentials {

    @NotBlank
    private String vendorName;

    @NotBlank
    private String apiKey;

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
