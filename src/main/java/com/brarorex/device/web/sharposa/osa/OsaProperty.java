/*
 * Maps each limit or setting property to its system name and offers null-safe, case-insensitive
 * helpers for comparing property names and values.
 */
package com.brarorex.device.web.sharposa.osa;

import jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;

import org.apache.commons.lang.StringUtils;

public enum OsaProperty {
    PAPER_SIZE("papersize"),
    COLOR_MODE("color-mode"),
    DUPLEX_MODE("duplex-mode"),
    DOC_FILING("doc-filing"),

    ENTRY_NUMBER("entry-number"),
    ENTRY_ORDER("entry-order"),
    LAST_ORDER("last-order"),
    ORIGINAL_SIZE("original-size"),
    ;

    private final String sysName;

    OsaProperty(String sysName) {
        this.sysName = sysName;
    }

    public static boolean isValueMatch(PROPERTYSETTYPE property, String targetValue) {
        // A null property or a value differing in more than letter case gives false.
        return property != null && StringUtils.equalsIgnoreCase(property.getValue(), targetValue);
    }

    public static boolean isValueContains(PROPERTYSETTYPE property, String targetValue) {
        // A blank target gives false rather than matching every value.
        return property != null && StringUtils.isNotBlank(targetValue) && StringUtils.containsIgnoreCase(property.getValue(), targetValue);
    }

    /**
     * Falls back to defaultValue for a null or non-numeric value; parseInt does not trim, so "12"
     * gives 12 but " 12" gives the default.
     */
    public static int getValueAsInt(PROPERTYSETTYPE property, int defaultValue) {
        try {
            //noinspection ConstantConditions
            return Integer.parseInt(property.getValue());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public String getSysName() {
        return sysName;
    }

    /**
     * A null property gives false instead of failing.
     */
    public boolean isNameMatch(PROPERTYLIMITTYPE property) {
        return property != null && isNameMatch(property.getSysName());
    }

    public boolean isNameMatch(PROPERTYSETTYPE property) {
        return property != null && isNameMatch(property.getSysName());
    }

    /**
     * Case-insensitive, so "Color-Mode" matches COLOR_MODE; null gives false.
     */
    public boolean isNameMatch(String sysName) {
        return StringUtils.equalsIgnoreCase(this.sysName, sysName);
    }
}
