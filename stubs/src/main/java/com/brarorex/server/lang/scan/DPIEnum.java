/* Stands in for the host application server: the resolutions of a scan. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

public class DPIEnum extends org.apache.commons.lang.enums.Enum implements LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final DPIEnum _100 = new DPIEnum("100", "100 dpi");
    public static final DPIEnum _200 = new DPIEnum("200", "200 dpi");
    public static final DPIEnum _300 = new DPIEnum("300", "300 dpi");
    public static final DPIEnum _400 = new DPIEnum("400", "400 dpi");
    public static final DPIEnum _600 = new DPIEnum("600", "600 dpi");

    private final String displayName;

    protected DPIEnum(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public static String getMappingKey() {
        return "scan-dpi";
    }

    public static DPIEnum getEnum(String name) {
        return (DPIEnum) getEnum(DPIEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<DPIEnum> getEnumList() {
        return getEnumList(DPIEnum.class);
    }

    @Override
    public String getLocalizedName(Locale locale) {
        return displayName;
    }

    public int asInteger() {
        return Integer.parseInt(getName());
    }

    // --- members added for vendor modules ---

    // --- ricoh ---
    /** The resolution as the printer takes it, e.g. "300". */
    @Override
    public String toString() {
        return getName();
    }
}
