/* Stands in for the host application server: the device capability "the device can do integrated scanning". */
package com.brarorex.server.lang.scan;

import java.util.List;

public class IntegratedScanSupportedEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final IntegratedScanSupportedEnum TRUE = new IntegratedScanSupportedEnum("TRUE");
    public static final IntegratedScanSupportedEnum FALSE = new IntegratedScanSupportedEnum("FALSE");

    protected IntegratedScanSupportedEnum(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return "integrated-scan-supported";
    }

    public static List<IntegratedScanSupportedEnum> getEnumList() {
        return getEnumList(IntegratedScanSupportedEnum.class);
    }
}
