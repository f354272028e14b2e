/*
 * Maps the error code in an OSA job result to the severity this code acts on in place of the one
 * the device sent. A static EnumMap, filled once when the class loads, holds the code-to-severity
 * pairs. getErrorSeverity converts the reported code's name to the main-code enum, looks it up,
 * and falls back to FATAL. The class has only static members and a private constructor, so it is
 * never instantiated.
 */
package com.brarorex.device.web.sharposan2.osa;

import java.util.EnumMap;
import java.util.Map;

import jp.sc.schemas.mfp.osa_1_1.EOSAERRORMAINCODETYPE;
import jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ERRORTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharp OSA error code mapping.
 */
public class OsaJobResultErrorCode {

    /**
     * Used only to warn when a code name cannot be converted.
     */
    private static final Logger logger = LoggerFactory.getLogger(OsaJobResultErrorCode.class);

    // Error severity list to override default device-reported severity for the error code
    // Anything not listed defaults to FATAL severity
    private static final Map<EOSAERRORMAINCODETYPE, EOSAERRORSEVERITYTYPE> osaErrorSeverity = new EnumMap<>(
            EOSAERRORMAINCODETYPE.class
    );

    static {
        // The map is written only in this static block, so after class initialization it is only
        // read. These FATAL entries give the same result as the getOrDefault fallback, so removing
        // one would not change what getErrorSeverity returns.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SCAN_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_FEEDSYSTEM_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(
                EOSAERRORMAINCODETYPE.OSA_PRINT_ENG_TRANSPORTSYSTEM_TROUBLE,
                EOSAERRORSEVERITYTYPE.FATAL
        );
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYSTEM_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_LIMITS_REACHED, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_CONTROL_SYSTEM_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PROCESS_CONTROL_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_TONER_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_DEVELOPER_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_OPTIONS_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_NETWORK_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_FAX_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_RIC_TROUBLE, EOSAERRORSEVERITYTYPE.FATAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_FATAL_ERROR_OTHER, EOSAERRORSEVERITYTYPE.FATAL);

        // Example: a result whose code is OSA_SCAN_ORG_JAM comes back as OPERATIONAL here,
        // whatever severity the device attached.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SCAN_ORG_JAM, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_PAPER_JAM, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SCAN_ORG_NOTDETECTED, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_FEEDTRAY, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_OUTTRAY_FULL, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_OPERATIONAL_ERROR_OTHER, EOSAERRORSEVERITYTYPE.OPERATIONAL);

        // This group mixes severities: toner low, paper low, service required and other warnings
        // map to WARNING, while out tray not empty and staple map to OPERATIONAL.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_TONER_LOW, EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_PAPER_LOW, EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_OUTTRAY_NOTEMPTY, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_PRINT_STAPLE, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SERVICE_REQUIRED_TROUBLE, EOSAERRORSEVERITYTYPE.WARNING);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_WARNING_OTHER, EOSAERRORSEVERITYTYPE.WARNING);

        // Only OSA_SYS_READY and OSA_INFO_OTHER map to INFO; the door-open code maps to
        // OPERATIONAL.
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYS_READY, EOSAERRORSEVERITYTYPE.INFO);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_SYS_DOOR_OPEN, EOSAERRORSEVERITYTYPE.OPERATIONAL);
        osaErrorSeverity.put(EOSAERRORMAINCODETYPE.OSA_INFO_OTHER, EOSAERRORSEVERITYTYPE.INFO);
    }

    private OsaJobResultErrorCode() {
        // static list only, not for instantiation.
    }

    /**
     * Returns the severity used here in place of the one the device reported. Codes in the map get
     * their listed severity. Known codes missing from the map get FATAL, and so do code names that
     * EOSAERRORMAINCODETYPE cannot parse. A null errorType
     * throws NullPointerException, which is not caught.
     */
    public static EOSAERRORSEVERITYTYPE getErrorSeverity(final ERRORTYPE errorType) {
        try {
            // The reported code's constant name, not a value string, is handed to fromValue, so
            // the lookup succeeds only when fromValue accepts that name; getOrDefault then covers
            // codes that parse but are absent from the map.
            final EOSAERRORMAINCODETYPE errorCode = EOSAERRORMAINCODETYPE.fromValue(errorType.getCode().name());
            return osaErrorSeverity.getOrDefault(errorCode, EOSAERRORSEVERITYTYPE.FATAL);
        } catch (final IllegalArgumentException ex) {
            // The failure is logged at warn level and swallowed, so an unrecognized code degrades
            // to FATAL instead of failing the caller.
            logger.warn("Treating unknown error code {} as an unrecoverable error", errorType.getCode());
            return EOSAERRORSEVERITYTYPE.FATAL;
        }
    }
}
