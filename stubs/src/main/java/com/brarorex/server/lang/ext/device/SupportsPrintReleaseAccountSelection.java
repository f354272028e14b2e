/* Stands in for the host application server: the device capability "the user can pick the account of a released job". */
package com.brarorex.server.lang.ext.device;

import java.util.List;

public class SupportsPrintReleaseAccountSelection extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final SupportsPrintReleaseAccountSelection TRUE = new SupportsPrintReleaseAccountSelection("TRUE");
    public static final SupportsPrintReleaseAccountSelection FALSE = new SupportsPrintReleaseAccountSelection("FALSE");

    protected SupportsPrintReleaseAccountSelection(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return "supports-print-release-account-selection";
    }

    public static List<SupportsPrintReleaseAccountSelection> getEnumList() {
        return getEnumList(SupportsPrintReleaseAccountSelection.class);
    }
}
