/*
 * Page rotation values sent to the device by name; only off and 90 degrees exist.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceRotation {
    ROT_OFF,
    ROT_90
}
