package com.brarorex.device.web.sharposan2.osa;

import org.apache.commons.lang.StringUtils;

/**
 * Each sysName holds the hyphenated device string. isColor and isNotColor compare against it
 * ignoring case, not against the constant name.
 */
public enum OsaColorSetting {

    AUTO("AUTO"),
    FULL_COLOR("FULL-COLOR"),
    TRIPLE_COLOR("TRIPLE-COLOR"),
    DUAL_COLOR("DUAL-COLOR"),
    DOUBLE_COLOR("DOUBLE-COLOR"),
    SINGLE_COLOR("SINGLE-COLOR"),
    MONOCHROME("MONOCHROME"),
    GRAYSCALE("GRAYSCALE");

    private final String sysName;

    OsaColorSetting(final String sysName) {
        this.sysName = sysName;
    }

    public String getSysName() {
        return sysName;
    }

    /**
     * Check if the setting is known to be a color setting. Not safe for if/else use as there's
     * default settings.
     *
     * @param colorSetting sysName to check
     *
     * @return true iff known to be a color setting
     */
    static public boolean isColor(final String colorSetting) {
        // AUTO, null and any unlisted string make both isColor and isNotColor return false, so
        // callers need a third branch for them.
        return StringUtils.equalsIgnoreCase(colorSetting, FULL_COLOR.sysName) ||
                StringUtils.equalsIgnoreCase(colorSetting, TRIPLE_COLOR.sysName) ||
                StringUtils.equalsIgnoreCase(colorSetting, DUAL_COLOR.sysName) ||
                StringUtils.equalsIgnoreCase(colorSetting, DOUBLE_COLOR.sysName) ||
                StringUtils.equalsIgnoreCase(colorSetting, SINGLE_COLOR.sysName);
    }

    /**
     * Check if the setting is known to be a non-color setting. Not safe for if/else use as
     * there's default settings.
     *
     * @param colorSetting sysName to check
     *
     * @return true iff known to be a non-color setting
     */
    static public boolean isNotColor(final String colorSetting) {
        return StringUtils.equalsIgnoreCase(colorSetting, MONOCHROME.sysName) ||
                StringUtils.equalsIgnoreCase(colorSetting, GRAYSCALE.sysName);
    }

}
