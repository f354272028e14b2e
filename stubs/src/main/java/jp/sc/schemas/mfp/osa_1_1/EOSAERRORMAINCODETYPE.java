/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "EOSAERRORMAINCODETYPE")
@XmlEnum
public enum EOSAERRORMAINCODETYPE {
    OSA_SCAN_TROUBLE,
    OSA_PRINT_ENG_TROUBLE,
    OSA_PRINT_ENG_FEEDSYSTEM_TROUBLE,
    OSA_PRINT_ENG_TRANSPORTSYSTEM_TROUBLE,
    OSA_SYSTEM_TROUBLE,
    OSA_LIMITS_REACHED,
    OSA_CONTROL_SYSTEM_TROUBLE,
    OSA_PROCESS_CONTROL_TROUBLE,
    OSA_TONER_TROUBLE,
    OSA_DEVELOPER_TROUBLE,
    OSA_OPTIONS_TROUBLE,
    OSA_NETWORK_TROUBLE,
    OSA_FAX_TROUBLE,
    OSA_RIC_TROUBLE,
    OSA_FATAL_ERROR_OTHER,
    OSA_SCAN_ORG_JAM,
    OSA_PRINT_PAPER_JAM,
    OSA_SCAN_ORG_NOTDETECTED,
    OSA_PRINT_FEEDTRAY,
    OSA_PRINT_OUTTRAY_FULL,
    OSA_OPERATIONAL_ERROR_OTHER,
    OSA_PRINT_TONER_LOW,
    OSA_PRINT_PAPER_LOW,
    OSA_PRINT_OUTTRAY_NOTEMPTY,
    OSA_PRINT_STAPLE,
    OSA_SERVICE_REQUIRED_TROUBLE,
    OSA_WARNING_OTHER,
    OSA_SYS_READY,
    OSA_SYS_DOOR_OPEN,
    OSA_INFO_OTHER;

    public static EOSAERRORMAINCODETYPE fromValue(String v) {
        return valueOf(v);
    }
}
