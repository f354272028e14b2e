// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.statistics;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PersistenceFrequency {
    JOB_AND_SHEET;
}
