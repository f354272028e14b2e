/*
 * Device resolutions, each carrying the numeric string sent as the resolution setting's value.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceDpi {
    DPI_100("100"),
    DPI_200("200"),
    DPI_300("300"),
    DPI_600("600");

    private final String value;

    private DeviceDpi(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
