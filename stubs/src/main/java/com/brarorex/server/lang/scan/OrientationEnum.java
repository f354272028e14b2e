/* Stands in for the host application server: the orientation of scanned pages. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

public class OrientationEnum extends org.apache.commons.lang.enums.Enum implements LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final OrientationEnum PORTRAIT = new OrientationEnum("PORTRAIT", "Portrait");
    public static final OrientationEnum LANDSCAPE = new OrientationEnum("LANDSCAPE", "Landscape");

    private final String displayName;

    protected OrientationEnum(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public static String getMappingKey() {
        return "scan-orientation";
    }

    public static OrientationEnum getEnum(String name) {
        return (OrientationEnum) getEnum(OrientationEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<OrientationEnum> getEnumList() {
        return getEnumList(OrientationEnum.class);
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
    /** The value of the name; the default when the name is blank or not one of them. */
    public static OrientationEnum getEnum(Class<OrientationEnum> type, @javax.annotation.Nullable String name,
                                          OrientationEnum defaultValue) {
        OrientationEnum value = name == null || name.isBlank() ? null : (OrientationEnum) getEnum(type, name);
        return value != null ? value : defaultValue;
    }
}
