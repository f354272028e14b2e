/*
 * Classifies job result errors reported by the device into severity levels. A static table, filled
 * once at class load, maps known main error codes to FATAL, OPERATIONAL, WARNING or INFO.
 * getErrorSeverity resolves an incoming error's code against this table. A code that cannot be
 * resolved, or that has no entry, is treated as FATAL, so an unrecognised error is handled as the
 * most severe case.
 */
package com.brarorex.device.web.sharposa.osa;

import java.util.EnumMap;
import java.util.Map;

import jp.sc.schemas.mfp.osa_1_1.EOSAERRORMAINCODETYPE;
import jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ERRORTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsaJobResultErrorCode {
    private static final Logger logger = LoggerFactory.getLogger(OsaJobResultErrorCode.class);
    /**
     * EnumMap keyed by main code. It is written only in the static block below and afterwards only
     * read by getErrorSeverity.
     */
    private static final Map<EOSAERRORMAINCODETYPE, EOSAERRORSEVERITYTYPE> osaErrorSeverity =
            new EnumMap<>(EOSAERRORMAINCODETYPE.class);

    static {
        // Hardware, system, supply, option, network, fax and limit troubles, along with the
        // catch-all fatal code, all map to FATAL.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SCAN_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_FEEDSYSTEM_TROUBLE,
                EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_TRANSPORTSYSTEM_TROUBLE,
                EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYSTEM_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_LIMITS_REACHED, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_CONTROL_SYSTEM_TROUBLE,
                EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PROCESS_CONTROL_TROUBLE,
                EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_TONER_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_DEVELOPER_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_OPTIONS_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_NETWORK_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_FAX_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_RIC_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_FATAL_ERROR_OTHER,
                EOSAERRORSEVERITYTYPE.FATAL);

        // Jams, undetected originals, feed tray problems, a full output tray and the catch-all
        // operational code map to OPERATIONAL.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SCAN_ORG_JAM, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_PAPER_JAM, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_SCAN_ORG_NOTDETECTED,
                EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_FEEDTRAY, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PRINT_OUTTRAY_FULL,
                EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_OPERATIONAL_ERROR_OTHER,
                EOSAERRORSEVERITYTYPE.OPERATIONAL);

        // In this group low toner, low paper, service required and the catch-all warning code map
        // to WARNING. The output-tray-not-empty and staple codes map to OPERATIONAL instead.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_TONER_LOW, EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_PAPER_LOW, EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PRINT_OUTTRAY_NOTEMPTY,
                EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_STAPLE, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_SERVICE_REQUIRED_TROUBLE,
                EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_WARNING_OTHER, EOSAERRORSEVERITYTYPE.WARNING);

        // Ready and the catch-all info code map to INFO, while door open maps to OPERATIONAL.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYS_READY, EOSAERRORSEVERITYTYPE.INFO);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYS_DOOR_OPEN, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_INFO_OTHER, EOSAERRORSEVERITYTYPE.INFO);
    }

    private OsaJobResultErrorCode() {
        // static utility methods
    }

    /**
     * Looks up the main code whose value equals the name of errorType's code, then reads that
     * code's severity from the table. If the code resolves to OSA_PRINT_PAPER_JAM the result is
     * OPERATIONAL. A resolved code with no table entry gets FATAL from getOrDefault, and a name
     * that fromValue rejects gets FATAL from the catch block. A null errorType or null code throws
     * NullPointerException, which this catch block does not handle.
     */
    public static EOSAERRORSEVERITYTYPE getErrorSeverity(final ERRORTYPE errorType) {
        try {
            final EOSAERRORMAINCODETYPE errorCode = EOSAERRORMAINCODETYPE.fromValue(errorType.getCode().name());
            return osaErrorSeverity.getOrDefault(errorCode, EOSAERRORSEVERITYTYPE.FATAL);
        } catch (final IllegalArgumentException ex) {
            logger.warn("Treating unknown error code {} as an unrecoverable error", errorType.getCode());
            // When the code cannot be resolved, the error is treated as FATAL.
            return EOSAERRORSEVERITYTYPE.FATAL;
        }
    }


}
