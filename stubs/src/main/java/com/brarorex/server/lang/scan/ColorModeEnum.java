/* Stands in for the host application server: the colour modes of a scan or print job. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

public class ColorModeEnum extends org.apache.commons.lang.enums.Enum implements LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final ColorModeEnum COLOR = new ColorModeEnum("COLOR", "Color");
    public static final ColorModeEnum GRAYSCALE = new ColorModeEnum("GRAYSCALE", "Grayscale");
    public static final ColorModeEnum BLACK_AND_WHITE = new ColorModeEnum("BLACK_AND_WHITE", "Black and white");
    public static final ColorModeEnum AUTO = new ColorModeEnum("AUTO", "Automatic");

    private final String displayName;

    protected ColorModeEnum(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public static String getMappingKey() {
        return "scan-color-mode";
    }

    public static ColorModeEnum getEnum(String name) {
        return (ColorModeEnum) getEnum(ColorModeEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<ColorModeEnum> getEnumList() {
        return getEnumList(ColorModeEnum.class);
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
