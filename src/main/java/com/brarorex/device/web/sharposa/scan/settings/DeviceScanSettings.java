/*
 * Names each device user property by its key and, for some, a fixed value. Entries built with a
 * default are written unchanged into every job's Properties by
 * ScanSettingsUtil.getScanSettingsAsProperties, while entries without one must be given a value
 * per job by that class.
 */
package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Settings that are passed as user properties to Sharp devices
 */
public enum DeviceScanSettings {

    COLOR_MODE("color-mode"),
    FILE_TYPE("file-format"),
    PAPER_SIZE("original-size"),
    ROTATION("rotation"),
    DUPLEX_MODE("duplex-mode"),
    RESOLUTION("resolution"),
    COMPRESSION("compression"),
    COMPRESSION_RATIO("compression-ratio"),
    DELIVERY_INFO_FILE_NAME("delivery-info/file-name"),
    HTTP_DELIVERY_DESTINATION("delivery-info/http-destination/url"),
    SPECIAL_MODE("special-mode", "NONE"),
    CUSTOM_MESSAGE_NEXT_SCAN("custom/message/next-scan-dialog", "true"),
    DELIVERY_TRANSFER_PROTOCOL("delivery-info/transfer-protocol", "HTTP"),
    ORIGINAL_SOURCE("original-source", "AUTO"),
    SCAN_PREVIEW("preview", Boolean.FALSE.toString());

    private final String key;
    private final String defaultValue;

    /**
     * A null default marks the setting as per-job; getScanSettingsAsProperties skips these in its
     * default loop.
     */
    DeviceScanSettings(String key) {
        this.key = key;
        this.defaultValue = null;
    }

    DeviceScanSettings(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
