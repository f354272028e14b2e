/*
 * Compression methods the device can be asked to apply to a scan.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceCompression {
    JPEG,
    MMR,
}
