// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum MediaSize2 {
    LETTER,
    LETTER_R,
    LEGAL,
    LEDGER,
    EXEC,
    STATEMENT,
    STATEMENT_R,
    INCH_8_POINT_5_X_13,
    INCH_12_X_18,
    A_3,
    A_4,
    A_4_R,
    A_5,
    B_4,
    B_5,
    B_5_R,
    B_6,
    K_8,
    K_16,
    MIXED_LETTER_LEGAL,
    MIXED_A_3_A_4;
}
