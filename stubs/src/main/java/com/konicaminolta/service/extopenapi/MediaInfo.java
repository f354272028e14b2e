/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MediaInfo {
    @XmlElement(name = "Color")
    protected short color;
    @XmlElement(name = "Index")
    protected short index;
    @XmlElement(name = "Other")
    protected short other;
    @XmlElement(name = "Type")
    protected short type;
    @XmlElement(name = "Weight")
    protected short weight;

    public void setColor(short value) {
        this.color = value;
    }

    public void setIndex(short value) {
        this.index = value;
    }

    public void setOther(short value) {
        this.other = value;
    }

    public short getType() {
        return type;
    }

    public void setType(short value) {
        this.type = value;
    }

    public void setWeight(short value) {
        this.weight = value;
    }
}
