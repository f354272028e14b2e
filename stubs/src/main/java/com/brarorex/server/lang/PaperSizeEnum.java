/* Stands in for the host application server: the paper sizes the host knows, with their dimensions. */
package com.brarorex.server.lang;

import java.util.List;

public class PaperSizeEnum extends org.apache.commons.lang.enums.Enum implements biz.papercut.pcng.util.LocalizedEnum {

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

    // --- ricoh ---
    public static final PaperSizeEnum JIS_B4 = new PaperSizeEnum("JIS_B4", "B4 (JIS)", 257, 364);
    public static final PaperSizeEnum JIS_B5 = new PaperSizeEnum("JIS_B5", "B5 (JIS)", 182, 257);
    /** The printer detects the size, all originals of one size. */
    public static final PaperSizeEnum AUTO_SAME = new PaperSizeEnum("AUTO_SAME", "Auto", 0, 0);
    /** The printer detects the size of each original. */
    public static final PaperSizeEnum AUTO_MIXED = new PaperSizeEnum("AUTO_MIXED", "Auto (mixed sizes)", 0, 0);

    /** Countries where Letter, Legal and 11x17 are the usual sizes. */
    private static final java.util.Set<String> LETTER_COUNTRIES = java.util.Set.of("US", "CA", "MX", "PH", "CL", "CO");

    public boolean isAutoPaperSize() {
        return this == AUTO_SAME || this == AUTO_MIXED;
    }

    /** The usual sizes of the locale's country: Letter, Legal and 11x17, or A4, A3 and A5. */
    public static List<PaperSizeEnum> getCommonSizesFor(java.util.Locale locale) {
        return LETTER_COUNTRIES.contains(locale.getCountry()) ? List.of(LETTER, LEGAL, SIZE_11X17) : List.of(A4, A3, A5);
    }

    /** The size a scan job uses when none is chosen: the locale's usual small size. */
    public static PaperSizeEnum getScanJobCommonSizesDefaultValue(java.util.Locale locale) {
        return getCommonSizesFor(locale).get(0);
    }

    /** The size with the name or display name, in any case; null when none has it. */
    @javax.annotation.Nullable
    public static PaperSizeEnum findMatchingSize(String name) {
        return getEnumList().stream().filter(size -> size.getName().equalsIgnoreCase(name.trim())
                || size.getDisplayName().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    // --- sharp ---
    public static final PaperSizeEnum STATEMENT = new PaperSizeEnum("STATEMENT", "Statement", 139.7, 215.9);
    public static final PaperSizeEnum FOOLSCAP = new PaperSizeEnum("FOOLSCAP", "Foolscap", 203.2, 330.2);
    public static final PaperSizeEnum FOLIO = new PaperSizeEnum("FOLIO", "Folio", 215.9, 330.2);
    public static final PaperSizeEnum B4 = new PaperSizeEnum("B4", "B4", 250, 353);
    public static final PaperSizeEnum B5 = new PaperSizeEnum("B5", "B5", 176, 250);
    public static final PaperSizeEnum SIZE_8K = new PaperSizeEnum("SIZE_8K", "8K", 270, 390);
    public static final PaperSizeEnum SIZE_16K = new PaperSizeEnum("SIZE_16K", "16K", 195, 270);
    public static final PaperSizeEnum CUSTOM = new PaperSizeEnum("CUSTOM", "Custom", 0, 0);

    @Override
    public String getLocalizedName(java.util.Locale locale) {
        return displayName;
    }

    /** The size's name, as the host's paper sizes print. */
    @Override
    public String toString() {
        return getName();
    }
}
