/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ShortCut {
    @XmlElement(name = "OpenAPIApplication")
    protected OpenAPIApplication openAPIApplication;
    @XmlElement(name = "ShortCutType")
    protected short shortCutType;

    public void setOpenAPIApplication(OpenAPIApplication value) {
        this.openAPIApplication = value;
    }

    public short getShortCutType() {
        return shortCutType;
    }

    public void setShortCutType(short value) {
        this.shortCutType = value;
    }
}
