package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Values allowed for the rotation property of a user's scan settings
 */
public enum DeviceRotation {

    /**
     * name() is sent as the rotation value.
     */
    ROT_OFF, ROT_90
}
