package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Values allowed for compression ratio property of a user's settings
 */
public enum DeviceCompressionRatio {

    /**
     * ScanSettingsUtil only produces HIGH or MIDDLE; name() is sent to the device.
     */
    HIGH, LOW, MIDDLE
}
