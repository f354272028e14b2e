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

    // --- fujifilm ---
    /** The usual ISO 216 sizes, and the usual North American sizes. */
    public static final java.util.Set<PaperSizeEnum> ISO_216_STANDARD_COMMON_PAPER_SIZES = java.util.Set.of(A3, A4, A5);
    public static final java.util.Set<PaperSizeEnum> NORTH_AMERICA_STANDARD_COMMON_PAPER_SIZES =
            java.util.Set.of(LETTER, LEGAL, SIZE_11X17);

    // --- konica ---
    public static final PaperSizeEnum A6 = new PaperSizeEnum("A6", "A6", 105, 148);
    public static final PaperSizeEnum B6 = new PaperSizeEnum("B6", "B6", 125, 176);
    public static final PaperSizeEnum C5 = new PaperSizeEnum("C5", "C5", 162, 229);
    public static final PaperSizeEnum ENVELOPE_10 = new PaperSizeEnum("ENVELOPE_10", "Envelope #10", 104.8, 241.3);
    public static final PaperSizeEnum EXECUTIVE = new PaperSizeEnum("EXECUTIVE", "Executive", 184.2, 266.7);
    public static final PaperSizeEnum QUARTO = new PaperSizeEnum("QUARTO", "Quarto", 215.9, 275.1);
    public static final PaperSizeEnum RA3 = new PaperSizeEnum("RA3", "RA3", 305, 430);
    public static final PaperSizeEnum SRA3 = new PaperSizeEnum("SRA3", "SRA3", 320, 450);
    public static final PaperSizeEnum SIZE_10X14 = new PaperSizeEnum("SIZE_10X14", "10x14", 254, 355.6);
    public static final PaperSizeEnum SIZE_12X18 = new PaperSizeEnum("SIZE_12X18", "12x18", 304.8, 457.2);
    public static final PaperSizeEnum SIZE_13X19 = new PaperSizeEnum("SIZE_13X19", "13x19", 330.2, 482.6);
    public static final PaperSizeEnum SIZE_15X11 = new PaperSizeEnum("SIZE_15X11", "15x11", 381, 279.4);

    // --- hp ---
    public static final PaperSizeEnum A0 = new PaperSizeEnum("A0", "A0", 841, 1189);
    public static final PaperSizeEnum A1 = new PaperSizeEnum("A1", "A1", 594, 841);
    public static final PaperSizeEnum A2 = new PaperSizeEnum("A2", "A2", 420, 594);
    public static final PaperSizeEnum A7 = new PaperSizeEnum("A7", "A7", 74, 105);
    public static final PaperSizeEnum ANSI_C = new PaperSizeEnum("ANSI_C", "ANSI C", 431.8, 558.8);
    public static final PaperSizeEnum ANSI_D = new PaperSizeEnum("ANSI_D", "ANSI D", 558.8, 863.6);
    public static final PaperSizeEnum ANSI_E = new PaperSizeEnum("ANSI_E", "ANSI E", 863.6, 1117.6);
    public static final PaperSizeEnum ANSI_F = new PaperSizeEnum("ANSI_F", "ANSI F", 711.2, 1016);
    public static final PaperSizeEnum B0 = new PaperSizeEnum("B0", "B0", 1000, 1414);
    public static final PaperSizeEnum B1 = new PaperSizeEnum("B1", "B1", 707, 1000);
    public static final PaperSizeEnum B2 = new PaperSizeEnum("B2", "B2", 500, 707);
    public static final PaperSizeEnum B3 = new PaperSizeEnum("B3", "B3", 353, 500);
    public static final PaperSizeEnum B7 = new PaperSizeEnum("B7", "B7", 88, 125);
    public static final PaperSizeEnum C3 = new PaperSizeEnum("C3", "C3", 324, 458);
    public static final PaperSizeEnum C4 = new PaperSizeEnum("C4", "C4", 229, 324);
    public static final PaperSizeEnum C6 = new PaperSizeEnum("C6", "C6", 114, 162);
    public static final PaperSizeEnum ENVELOPE_C4 = new PaperSizeEnum("ENVELOPE_C4", "Envelope C4", 229, 324);
    public static final PaperSizeEnum ENVELOPE_DL = new PaperSizeEnum("ENVELOPE_DL", "Envelope DL", 110, 220);
    public static final PaperSizeEnum HP_AUTO_A3_A4 = new PaperSizeEnum("HP_AUTO_A3_A4", "Mixed A3/A4", 0, 0);
    public static final PaperSizeEnum HP_AUTO_LETTER_LEGAL = new PaperSizeEnum("HP_AUTO_LETTER_LEGAL", "Mixed Letter/Legal", 0, 0);
    public static final PaperSizeEnum JIS_B1 = new PaperSizeEnum("JIS_B1", "B1 (JIS)", 728, 1030);
    public static final PaperSizeEnum JIS_B2 = new PaperSizeEnum("JIS_B2", "B2 (JIS)", 515, 728);
    public static final PaperSizeEnum JIS_B3 = new PaperSizeEnum("JIS_B3", "B3 (JIS)", 364, 515);
    public static final PaperSizeEnum RA0 = new PaperSizeEnum("RA0", "RA0", 860, 1220);
    public static final PaperSizeEnum RA1 = new PaperSizeEnum("RA1", "RA1", 610, 860);
    public static final PaperSizeEnum RA2 = new PaperSizeEnum("RA2", "RA2", 430, 610);
    public static final PaperSizeEnum RA4 = new PaperSizeEnum("RA4", "RA4", 215, 305);
    public static final PaperSizeEnum SIZE_10X11 = new PaperSizeEnum("SIZE_10X11", "10x11", 254, 279.4);
    public static final PaperSizeEnum SIZE_18X24 = new PaperSizeEnum("SIZE_18X24", "18x24", 457.2, 609.6);
    public static final PaperSizeEnum SIZE_24X36 = new PaperSizeEnum("SIZE_24X36", "24x36", 609.6, 914.4);
    public static final PaperSizeEnum SIZE_26X38 = new PaperSizeEnum("SIZE_26X38", "26x38", 660.4, 965.2);
    public static final PaperSizeEnum SIZE_27X39 = new PaperSizeEnum("SIZE_27X39", "27x39", 685.8, 990.6);
    public static final PaperSizeEnum SIZE_30X42 = new PaperSizeEnum("SIZE_30X42", "30x42", 762, 1066.8);
    public static final PaperSizeEnum SIZE_34X44 = new PaperSizeEnum("SIZE_34X44", "34x44", 863.6, 1117.6);
    public static final PaperSizeEnum SIZE_36X48 = new PaperSizeEnum("SIZE_36X48", "36x48", 914.4, 1219.2);
    public static final PaperSizeEnum SIZE_9X11 = new PaperSizeEnum("SIZE_9X11", "9x11", 228.6, 279.4);
    public static final PaperSizeEnum SIZE_9X12 = new PaperSizeEnum("SIZE_9X12", "9x12", 228.6, 304.8);
    public static final PaperSizeEnum SRA0 = new PaperSizeEnum("SRA0", "SRA0", 900, 1280);
    public static final PaperSizeEnum SRA1 = new PaperSizeEnum("SRA1", "SRA1", 640, 900);
    public static final PaperSizeEnum SRA2 = new PaperSizeEnum("SRA2", "SRA2", 450, 640);
    public static final PaperSizeEnum SRA4 = new PaperSizeEnum("SRA4", "SRA4", 225, 320);
}
