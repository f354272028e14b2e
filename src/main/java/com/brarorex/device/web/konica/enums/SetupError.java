/*
 * Three setup failure kinds; the constants carry no data or behaviour.
 */
package com.brarorex.device.web.konica.enums;

public enum SetupError {
    DEVICE_LOCK,
    DEVICE_ERROR,
    UNKNOWN
}
