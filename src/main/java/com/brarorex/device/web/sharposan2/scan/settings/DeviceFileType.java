/*
 * Output formats the device can produce, each flagged as PDF or not. The no-argument constructor
 * marks a constant as PDF, so JPEG and TIFF are the only non-PDF formats.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

import java.util.Arrays;

public enum DeviceFileType {
    PDF,
    PDFA,
    PDFA_1A,

    COMPACT_PDF,
    COMPACT_PDF_ULTRA_FINE,
    COMPACT_PDFA,
    COMPACT_PDFA_ULTRA_FINE,
    COMPACT_PDFA_1A,
    COMPACT_PDFA_1A_ULTRA_FINE,

    PRIORITY_BLACK_PDF,
    PRIORITY_BLACK_PDFA,
    PRIORITY_BLACK_PDFA_1A,

    JPEG(false),
    TIFF(false);

    private final boolean isPdf;

    private DeviceFileType(boolean isPdf) {
        this.isPdf = isPdf;
    }

    private DeviceFileType() {
        this.isPdf = true;
    }

    /**
     * Matches the option case-insensitively against PDF constants only: "compact_pdf" gives
     * COMPACT_PDF, while "jpeg", null or an unmatched string falls back to PDFA.
     */
    public static DeviceFileType getPdfFileTypeByOption(final String pdfOption) {
        return Arrays.stream(DeviceFileType.values()).filter(
                deviceFileType -> deviceFileType.isPdf && deviceFileType.name().equalsIgnoreCase(pdfOption))
                .findFirst().orElse(DeviceFileType.PDFA);
    }
}
