/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDocumentCharge {
    @XmlElement(name = "Code")
    protected short code;
    @XmlElement(name = "ColorType")
    protected short colorType;
    @XmlElement(name = "DocumentCount")
    protected long documentCount;
    @XmlElement(name = "PrintSide")
    protected short printSide;

    public short getCode() {
        return code;
    }

    public short getColorType() {
        return colorType;
    }

    public void setColorType(short value) {
        this.colorType = value;
    }

    public long getDocumentCount() {
        return documentCount;
    }

    public short getPrintSide() {
        return printSide;
    }
}
