package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Possible DPI values in DeviceDPI format for a scan job on a user's device.
 */
public enum DeviceDpi {

    /**
     * The value string, not name(), goes into the resolution property; there is no 400 entry, so
     * other DPIs end up as DPI_300.
     */
    DPI_100("100"), DPI_200("200"), DPI_300("300"), DPI_600("600");

    private final String value;

    DeviceDpi(final String value) {
        this.value = value;
    }


    /**
     * Gets the DeviceDPI value to be used in the scan settings passed to the Sharp device.
     *
     * @return The DeviceDPI value to be used in the scan settings passed to the Sharp device
     */
    public String getValue() {
        return value;
    }
}
