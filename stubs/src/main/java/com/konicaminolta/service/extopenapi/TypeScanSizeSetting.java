/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeScanSizeSetting {
    @XmlElement(name = "FixedFormSize")
    protected short fixedFormSize;
    @XmlElement(name = "Value")
    protected short value;

    public void setFixedFormSize(short value) {
        this.fixedFormSize = value;
    }

    public void setValue(short value) {
        this.value = value;
    }
}
