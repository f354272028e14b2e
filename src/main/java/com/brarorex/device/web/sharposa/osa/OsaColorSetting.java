/*
 * Maps the device's colour-mode strings to enum constants. It classifies a raw mode string as
 * colour, non-colour or neither by matching it case-insensitively against each constant's system
 * name.
 */
package com.brarorex.device.web.sharposa.osa;

import org.apache.commons.lang.StringUtils;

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

    private OsaColorSetting(final String sysName) {
        this.sysName = sysName;
    }

    /**
     * Only the five colour variants count. AUTO, MONOCHROME, GRAYSCALE, an unknown string and null
     * all give false, while "full-color" gives true because the comparison ignores case.
     */
    public static boolean isColor(final String colorSetting) {
        return StringUtils.equalsIgnoreCase(colorSetting, FULL_COLOR.sysName)
                || StringUtils.equalsIgnoreCase(colorSetting, TRIPLE_COLOR.sysName)
                || StringUtils.equalsIgnoreCase(colorSetting, DUAL_COLOR.sysName)
                || StringUtils.equalsIgnoreCase(colorSetting, DOUBLE_COLOR.sysName)
                || StringUtils.equalsIgnoreCase(colorSetting, SINGLE_COLOR.sysName);
    }

    /**
     * This is not the negation of isColor: AUTO, null or an unknown string returns false from both
     * methods, so a caller must handle that third case.
     */
    public static boolean isNotColor(final String colorSetting) {
        return StringUtils.equalsIgnoreCase(colorSetting, MONOCHROME.sysName)
                || StringUtils.equalsIgnoreCase(colorSetting, GRAYSCALE.sysName);
    }

    public String getSysName() {
        return sysName;
    }
}
