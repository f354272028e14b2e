/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Holds the rental limits of a counter ticket, which JAXB binds field by field to the named XML
 * elements; the two box limits have setters but no getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResGetCounterTicketRental {
    @XmlElement(name = "AccountLimitation")
    protected AccountLimitation accountLimitation;
    @XmlElement(name = "BoxLimitation")
    protected CmTypeLimitation boxLimitation;
    @XmlElement(name = "GroupBoxLimitation")
    protected CmTypeLimitation groupBoxLimitation;
    @XmlElement(name = "PrintLimitation")
    protected CmTypePrintLimitation printLimitation;

    public AccountLimitation getAccountLimitation() {
        return accountLimitation;
    }

    public void setAccountLimitation(AccountLimitation value) {
        this.accountLimitation = value;
    }

    public void setBoxLimitation(CmTypeLimitation value) {
        this.boxLimitation = value;
    }

    public void setGroupBoxLimitation(CmTypeLimitation value) {
        this.groupBoxLimitation = value;
    }

    public CmTypePrintLimitation getPrintLimitation() {
        return printLimitation;
    }

    public void setPrintLimitation(CmTypePrintLimitation value) {
        this.printLimitation = value;
    }
}
