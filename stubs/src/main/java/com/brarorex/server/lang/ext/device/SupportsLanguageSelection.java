/* Stands in for the host application server: the device capability "the user can pick a language". */
package com.brarorex.server.lang.ext.device;

import java.util.List;

public class SupportsLanguageSelection extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final SupportsLanguageSelection TRUE = new SupportsLanguageSelection("TRUE");
    public static final SupportsLanguageSelection FALSE = new SupportsLanguageSelection("FALSE");

    protected SupportsLanguageSelection(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return "supports-language-selection";
    }

    public static List<SupportsLanguageSelection> getEnumList() {
        return getEnumList(SupportsLanguageSelection.class);
    }
}
