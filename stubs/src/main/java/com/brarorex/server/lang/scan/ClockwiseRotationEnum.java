/* Stands in for the host application server: the rotation applied to scanned pages. */
package com.brarorex.server.lang.scan;

import java.util.List;

public class ClockwiseRotationEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final ClockwiseRotationEnum _0 = new ClockwiseRotationEnum("0");
    public static final ClockwiseRotationEnum _90 = new ClockwiseRotationEnum("90");
    public static final ClockwiseRotationEnum _180 = new ClockwiseRotationEnum("180");
    public static final ClockwiseRotationEnum _270 = new ClockwiseRotationEnum("270");


    protected ClockwiseRotationEnum(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return "scan-rotation";
    }

    public static ClockwiseRotationEnum getEnum(String name) {
        return (ClockwiseRotationEnum) getEnum(ClockwiseRotationEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<ClockwiseRotationEnum> getEnumList() {
        return getEnumList(ClockwiseRotationEnum.class);
    }

    // --- members added for vendor modules ---
}
