/*
 * Lists the file formats that can be sent to the device, and flags each one as PDF or not so that
 * a configured PDF option can be turned into a device value.
 */
package com.brarorex.device.web.sharposa.scan.settings;

import java.util.Arrays;

/**
 * Allowed file types for the scanned file
 */
public enum DeviceFileType {
    PDF, PDFA, PDFA_1A, COMPACT_PDF, COMPACT_PDF_ULTRA_FINE, COMPACT_PDFA, COMPACT_PDFA_ULTRA_FINE, COMPACT_PDFA_1A,
    COMPACT_PDFA_1A_ULTRA_FINE, PRIORITY_BLACK_PDF, PRIORITY_BLACK_PDFA, PRIORITY_BLACK_PDFA_1A,
    JPEG(false), TIFF(false);

    private final boolean isPdf;

    DeviceFileType(boolean isPdf) {
        this.isPdf = isPdf;
    }

    /**
     * Every constant declared without arguments takes this constructor, so only JPEG and TIFF are
     * non-PDF.
     */
    DeviceFileType() {
        this.isPdf = true;
    }

    /**
     * Matches the name case-insensitively among PDF types only; "compact_pdf" gives COMPACT_PDF,
     * while "JPEG", null or an unknown string gives PDFA.
     */
    public static DeviceFileType getPdfFileTypeByOption(String pdfOption) {
        return Arrays.stream(DeviceFileType.values())
                .filter(deviceFileType -> deviceFileType.isPdf && deviceFileType.name().equalsIgnoreCase(pdfOption))
                .findFirst()
                .orElse(DeviceFileType.PDFA);
    }
}
