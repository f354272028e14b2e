/*
 * A two-value TRUE/FALSE option on commons-lang Enum, tied to the "scan-single-pdf" mapping key.
 * Creating the constants registers them, so getEnumList returns both in declaration order.
 */
package com.brarorex.server.lang.scan;

import java.util.List;

public class SinglePdfEnum extends org.apache.commons.lang.enums.Enum
{

    public static final SinglePdfEnum TRUE = new SinglePdfEnum("TRUE");
    public static final SinglePdfEnum FALSE = new SinglePdfEnum("FALSE");

    protected SinglePdfEnum(String s)
    {
        super(s);
    }

    public static String getMappingKey()
    {
        return "scan-single-pdf";
    }

    public static List<SinglePdfEnum> getEnumList()
    {
        return getEnumList(SinglePdfEnum.class);
    }
}
