package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Possible compression methods that a user can select for a scan job on their device's touchscreen panel.
 */
public enum DeviceCompression {

    /**
     * MMR is used for black-and-white scans and JPEG for all others; name() is sent to the device.
     */
    JPEG, MMR
}
