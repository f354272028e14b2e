/* Stands in for the host application server: one- or two-sided scanning and printing. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

public class DuplexModeEnum extends org.apache.commons.lang.enums.Enum implements LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final DuplexModeEnum DISABLED = new DuplexModeEnum("DISABLED", "One-sided");
    public static final DuplexModeEnum ENABLED = new DuplexModeEnum("ENABLED", "Two-sided");

    private final String displayName;

    protected DuplexModeEnum(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public static String getMappingKey() {
        return "scan-duplex";
    }

    public static DuplexModeEnum getEnum(String name) {
        return (DuplexModeEnum) getEnum(DuplexModeEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<DuplexModeEnum> getEnumList() {
        return getEnumList(DuplexModeEnum.class);
    }

    @Override
    public String getLocalizedName(Locale locale) {
        return displayName;
    }

    // --- members added for vendor modules ---

    // --- konica ---
    /** The value's name, as the host's scan settings print. */
    @Override
    public String toString() {
        return getName();
    }
}
