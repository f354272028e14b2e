/*
 * Names the limit categories a device can report, and sorts a LIMITSTYPE by its sysName into copy,
 * print, fax or scan groups. Each isX method returns false for a null limit and compares
 * case-insensitively, so "copy" matches COPY. A name in no group, including NONE or a null
 * sysName, makes every check false.
 */
package com.brarorex.device.web.sharposan2.osa;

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

    OsaLimitCategory(final String sysName) {
        this.sysName = sysName;
    }

    /**
     * The four checks cover disjoint sets of names, so at most one of them is true for any given
     * limit.
     */
    public static boolean isCopy(final LIMITSTYPE limit) {
        return limit != null && StringUtils.equalsIgnoreCase(limit.getSysName(), COPY.sysName);
    }

    public static boolean isPrint(final LIMITSTYPE limit) {
        return (
                limit != null &&
                        (StringUtils.equalsIgnoreCase(limit.getSysName(), PRINT.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), LIST_PRINT.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), DOC_FILING_PRINT.sysName))
        );
    }

    public static boolean isFax(final LIMITSTYPE limit) {
        return (
                limit != null &&
                        (StringUtils.equalsIgnoreCase(limit.getSysName(), FAX_SEND.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), FAX2_SEND.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), FAX3_SEND.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), I_FAX_SEND.sysName))
        );
    }

    /**
     * SCAN-TO-HDD and SCANNER both count as scan here, while DOC-FILING-PRINT counts as print, not
     * scan.
     */
    public static boolean isScan(final LIMITSTYPE limit) {
        return (
                limit != null &&
                        (StringUtils.equalsIgnoreCase(limit.getSysName(), SCAN_TO_HDD.sysName) ||
                                StringUtils.equalsIgnoreCase(limit.getSysName(), SCANNER.sysName))
        );
    }

    public String getSysName() {
        return sysName;
    }
}
