/* Stands in for the host application server: the paper sizes the host knows, with their dimensions. */
package com.brarorex.server.lang;

import java.util.List;

public class PaperSizeEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    public static final PaperSizeEnum A3 = new PaperSizeEnum("A3", "A3", 297, 420);
    public static final PaperSizeEnum A4 = new PaperSizeEnum("A4", "A4", 210, 297);
    public static final PaperSizeEnum A5 = new PaperSizeEnum("A5", "A5", 148, 210);
    public static final PaperSizeEnum LETTER = new PaperSizeEnum("LETTER", "Letter", 215.9, 279.4);
    public static final PaperSizeEnum LEGAL = new PaperSizeEnum("LEGAL", "Legal", 215.9, 355.6);
    public static final PaperSizeEnum SIZE_11X17 = new PaperSizeEnum("SIZE_11X17", "11x17", 279.4, 431.8);

    private final String displayName;
    private final double widthMM;
    private final double heightMM;

    protected PaperSizeEnum(String name, String displayName, double widthMM, double heightMM) {
        super(name);
        this.displayName = displayName;
        this.widthMM = widthMM;
        this.heightMM = heightMM;
    }

    public static String getMappingKey() {
        return "scan-paper-size";
    }

    public static PaperSizeEnum getEnum(String name) {
        return (PaperSizeEnum) getEnum(PaperSizeEnum.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<PaperSizeEnum> getEnumList() {
        return getEnumList(PaperSizeEnum.class);
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getWidthMM() {
        return widthMM;
    }

    public double getHeightMM() {
        return heightMM;
    }

    // --- members added for vendor modules ---
}
