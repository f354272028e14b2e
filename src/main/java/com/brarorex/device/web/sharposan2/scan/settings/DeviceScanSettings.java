/*
 * Names each device scan setting by the key it has in the settings properties; some keys are
 * slash-separated paths. Constants built with a second argument carry a fixed default value, and
 * ScanSettingsUtil writes every non-null default into the properties. The rest have a null default
 * and are filled from the scan job instead.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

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

    private DeviceScanSettings(final String key) {
        this.key = key;
        this.defaultValue = null;
    }

    private DeviceScanSettings(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null for constants built with only a key.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
