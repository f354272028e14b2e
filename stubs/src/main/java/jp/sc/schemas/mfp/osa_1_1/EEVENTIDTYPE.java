/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "EEVENTIDTYPE")
@XmlEnum
public enum EEVENTIDTYPE {
    ON_USER_LOGOUT,
    ON_SYSTEM_ERROR,
    ON_SCAN_COMPLETED,
    ON_JOB_COMPLETED,
    ON_MODE_EXITED;
}
