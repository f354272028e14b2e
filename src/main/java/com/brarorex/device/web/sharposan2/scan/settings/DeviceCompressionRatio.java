/*
 * Compression ratio levels, written to the device's compression-ratio setting by name.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceCompressionRatio {
    HIGH,
    LOW,
    MIDDLE
}
