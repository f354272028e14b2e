/*
 * Plain enum naming which DeviceSession field an update touches; the constants carry no data of
 * their own.
 */
package com.brarorex.device.web.sharposan2.session;

/**
 * Fields within the {@link DeviceSession} to be updated.
 */
public enum DeviceSessionField {

    /**
     * Each constant names one field that an update may change.
     */
    GENERIC,
    UI_SESSION_ID,
    ACL,
    LIMITS,
    PAPERCUT_HOSTNAME,
    SHARP_SCAN_JOB_ID,
    NO_SHARP_SCAN_JOB_ID,
    ENABLED

}
