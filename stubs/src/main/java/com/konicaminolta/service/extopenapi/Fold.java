/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Fold {
    @XmlElement(name = "Booklet")
    protected String booklet;
    @XmlElement(name = "Other")
    protected String other;

    public void setBooklet(String value) {
        this.booklet = value;
    }

    public void setOther(String value) {
        this.other = value;
    }
}
