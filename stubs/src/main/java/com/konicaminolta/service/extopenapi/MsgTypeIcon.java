/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MsgTypeIcon {
    @XmlElement(name = "ColorTone")
    protected byte colorTone;
    @XmlElement(name = "Height")
    protected short height;
    @XmlElement(name = "PaletteNo")
    protected byte paletteNo;
    @XmlElement(name = "Width")
    protected short width;

    public void setColorTone(byte value) {
        this.colorTone = value;
    }

    public void setHeight(short value) {
        this.height = value;
    }

    public void setPaletteNo(byte value) {
        this.paletteNo = value;
    }

    public void setWidth(short value) {
        this.width = value;
    }
}
