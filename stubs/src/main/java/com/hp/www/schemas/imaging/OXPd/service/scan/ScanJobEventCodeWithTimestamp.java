// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanJobEventCodeWithTimestamp {

    protected ScanJobEventCode eventCode;
    protected XMLGregorianCalendar timestamp;

    public ScanJobEventCodeWithTimestamp() {
    }

    public ScanJobEventCodeWithTimestamp(final ScanJobEventCode eventCode, final XMLGregorianCalendar timestamp) {
        this.eventCode = eventCode;
        this.timestamp = timestamp;
    }

    public ScanJobEventCode getEventCode() {
        return eventCode;
    }

    public void setEventCode(final ScanJobEventCode value) {
        this.eventCode = value;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    @Override
    public String toString() {
        return "ScanJobEventCodeWithTimestamp{" + "eventCode=" + eventCode
                + ", timestamp=" + timestamp + "}";
    }
}
