// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ScanJobEventCode {
    SCANNING_STARTED,
    SCANNING_COMPLETED,
    PROCESSING_STARTED,
    PROCESSING_RESTARTED,
    PROCESSING_COMPLETED,
    TRANSMITTING_STARTED,
    TRANSMITTING_RETRYING,
    TRANSMITTING_COMPLETED,
    CANCELING_STARTED,
    CANCELING_COMPLETED,
    JOB_CANCELED,
    JOB_FAILED,
    JOB_SUCCEEDED;
}
