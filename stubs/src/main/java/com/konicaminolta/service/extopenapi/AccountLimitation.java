/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccountLimitation {
    @XmlElement(name = "AccountLimit")
    protected String accountLimit;
    @XmlElement(name = "Entry")
    protected short entry;

    public String getAccountLimit() {
        return accountLimit;
    }

    public void setAccountLimit(String value) {
        this.accountLimit = value;
    }

    public short getEntry() {
        return entry;
    }

    public void setEntry(short value) {
        this.entry = value;
    }
}
