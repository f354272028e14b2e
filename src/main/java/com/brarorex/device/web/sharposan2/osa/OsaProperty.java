/*
 * Names the OSA property sysName strings and compares them, and property values, against limit and
 * setting properties from the device, ignoring case.
 */
package com.brarorex.device.web.sharposan2.osa;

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
    LAST_ORDER("last-order");

    private final String sysName;

	private OsaProperty(final String sysName) {
		this.sysName = sysName;
	}

    /**
     * A null property never matches; otherwise the value comparison ignores case, so "Color"
     * matches "COLOR".
     */
    public static boolean isValueMatch(final PROPERTYSETTYPE property, final String targetValue) {
        return property != null && StringUtils.equalsIgnoreCase(property.getValue(), targetValue);
    }
    
    /**
     * A blank target returns false, so an empty search string never counts as contained.
     */
    public static boolean isValueContains(final PROPERTYSETTYPE property, final String targetValue) {
        return property != null && 
                StringUtils.isNotBlank(targetValue) && 
                StringUtils.containsIgnoreCase(property.getValue(), targetValue);
    }
    
    /**
     * Falls back to defaultValue when the value is not a whole number, for example "A4", and also
     * when it is null, since Integer.parseInt throws NumberFormatException for both.
     */
    public static int getValueAsInt(final PROPERTYSETTYPE property, final int defaultValue) {
        try {
            return Integer.parseInt(property.getValue());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
	public String getSysName() {
		return this.sysName;
	}

    /**
     * A null property gives false before the name is compared.
     */
    public boolean isNameMatch(final PROPERTYLIMITTYPE property) {
        return property != null && isNameMatch(property.getSysName());
    }

    public boolean isNameMatch(final PROPERTYSETTYPE property) {
        return property != null && isNameMatch(property.getSysName());
    }

    public boolean isNameMatch(final String sysName) {
        return StringUtils.equalsIgnoreCase(this.sysName, sysName);
    }
}
