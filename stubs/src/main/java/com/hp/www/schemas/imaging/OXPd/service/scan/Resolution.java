// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Resolution {
    RES_100_X_100,
    RES_200_X_200,
    RES_300_X_300,
    RES_400_X_400,
    RES_600_X_600;
}
