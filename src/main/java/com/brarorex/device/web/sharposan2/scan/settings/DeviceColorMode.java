/*
 * Enumerates four color mode constants used as scan settings.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceColorMode {
    AUTO,
    FULL_COLOR,
    GRAYSCALE,
    MONOCHROME
}
