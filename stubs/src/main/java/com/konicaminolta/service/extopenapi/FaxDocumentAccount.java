/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class FaxDocumentAccount {
    @XmlElement(name = "Fine")
    protected String fine;
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "Standard")
    protected String standard;
    @XmlElement(name = "SuperFine")
    protected String superFine;
    @XmlElement(name = "UltraFine")
    protected String ultraFine;

    public void setFine(String value) {
        this.fine = value;
    }

    public void setID(String value) {
        this.id = value;
    }

    public void setStandard(String value) {
        this.standard = value;
    }

    public void setSuperFine(String value) {
        this.superFine = value;
    }

    public void setUltraFine(String value) {
        this.ultraFine = value;
    }
}
