/* Stands in for the host application server: whether the pages of a scan are kept in one file. */
package com.brarorex.server.lang.scan;

import java.util.List;

public class SingleFileEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final SingleFileEnum TRUE = new SingleFileEnum("TRUE");
    public static final SingleFileEnum FALSE = new SingleFileEnum("FALSE");


    protected SingleFileEnum(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return "scan-single-file";
    }

    public static SingleFileEnum getEnum(String name) {
        return (SingleFileEnum) getEnum(SingleFileEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<SingleFileEnum> getEnumList() {
        return getEnumList(SingleFileEnum.class);
    }

    // --- members added for vendor modules ---
}
