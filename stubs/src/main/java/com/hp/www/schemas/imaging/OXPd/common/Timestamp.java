// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class Timestamp {

    protected XMLGregorianCalendar time;

    public Timestamp() {
    }

    public Timestamp(final XMLGregorianCalendar time) {
        this.time = time;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public void setTime(final XMLGregorianCalendar value) {
        this.time = value;
    }

    @Override
    public String toString() {
        return "Timestamp{" + "time=" + time + "}";
    }
}
