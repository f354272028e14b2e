/*
 * Names the device's limit categories and sorts a LIMITSTYPE into copy, print, fax or scan by
 * comparing its system name case-insensitively with the matching constants. Each check returns
 * false for a null limit, a null name or a name outside its group. NONE belongs to no group.
 */
package com.brarorex.device.web.sharposa.osa;

import jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE;

import org.apache.commons.lang.StringUtils;

public enum OsaLimitCategory {
    COPY("COPY"),
    PRINT("PRINT"),
    LIST_PRINT("LIST-PRINT"),
    FAX_SEND("FAX-SEND"),
    FAX2_SEND("FAX2-SEND"),
    FAX3_SEND("FAX3-SEND"),
    I_FAX_SEND("I-FAX-SEND"),
    SCANNER("SCANNER"),
    DOC_FILING_PRINT("DOC-FILING-PRINT"),
    SCAN_TO_HDD("SCAN-TO-HDD"),
    NONE("NONE");

    private final String sysName;

    private OsaLimitCategory(final String sysName) {
        this.sysName = sysName;
    }

    /**
     * For example, a limit named "copy" matches here, but "LIST-PRINT" does not.
     */
    public static boolean isCopy(final LIMITSTYPE limit) {
        return (limit != null && StringUtils.equalsIgnoreCase(limit.getSysName(), COPY.sysName));
    }

    /**
     * Plain print, list print and document filing print all count as print.
     */
    public static boolean isPrint(final LIMITSTYPE limit) {
        return (limit != null
                && (StringUtils.equalsIgnoreCase(limit.getSysName(), PRINT.sysName)
                        || StringUtils.equalsIgnoreCase(limit.getSysName(), LIST_PRINT.sysName)
                        || StringUtils.equalsIgnoreCase(
                                limit.getSysName(),
                                DOC_FILING_PRINT.sysName)));
    }

    /**
     * Any of the four fax send names, I-FAX-SEND included, counts as fax.
     */
    public static boolean isFax(final LIMITSTYPE limit) {
        return (limit != null
                && (StringUtils.equalsIgnoreCase(limit.getSysName(), FAX_SEND.sysName)
                        || StringUtils.equalsIgnoreCase(limit.getSysName(), FAX2_SEND.sysName)
                        || StringUtils.equalsIgnoreCase(limit.getSysName(), FAX3_SEND.sysName)
                        || StringUtils.equalsIgnoreCase(limit.getSysName(), I_FAX_SEND.sysName)));
    }

    /**
     * Both the scanner and the scan-to-HDD limits count as scan.
     */
    public static boolean isScan(final LIMITSTYPE limit) {
        return (limit != null
                && (StringUtils.equalsIgnoreCase(limit.getSysName(), SCAN_TO_HDD.sysName)
                        || StringUtils.equalsIgnoreCase(
                                limit.getSysName(),
                                SCANNER.sysName)));
    }

    public String getSysName() {
        return this.sysName;
    }
}
