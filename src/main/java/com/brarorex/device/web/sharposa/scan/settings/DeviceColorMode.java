package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Possible color modes that a user can select for a scan job on their device's touchscreen panel.
 */
public enum DeviceColorMode {

    /**
     * name() is sent as the color-mode value, so renaming a constant changes what the device
     * receives; AUTO is never produced by ScanSettingsUtil.
     */
    AUTO, FULL_COLOR, GRAYSCALE, MONOCHROME
}
