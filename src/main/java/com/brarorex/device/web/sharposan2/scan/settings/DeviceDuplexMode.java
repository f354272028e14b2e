/*
 * Single- or double-sided scanning choices, sent to the device by name.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

public enum DeviceDuplexMode {
    DUPLEX,
    SIMPLEX
}
