/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "EMFPSHOWSCREENTYPE")
@XmlEnum
public enum EMFPSHOWSCREENTYPE {
    LOGIN_SCREEN,
    TOP_LEVEL_SCREEN;
}
