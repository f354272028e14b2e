/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Staple {
    @XmlElement(name = "MultiPoint")
    protected String multiPoint;
    @XmlElement(name = "OnePoint")
    protected String onePoint;

    public void setMultiPoint(String value) {
        this.multiPoint = value;
    }

    public void setOnePoint(String value) {
        this.onePoint = value;
    }
}
