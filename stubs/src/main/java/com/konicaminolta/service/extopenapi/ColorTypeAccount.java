/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ColorTypeAccount {
    @XmlElement(name = "Black")
    protected PrintSideAccount black;
    @XmlElement(name = "FullColor")
    protected PrintSideAccount fullColor;
    @XmlElement(name = "MonoColor")
    protected PrintSideAccount monoColor;
    @XmlElement(name = "NoImage")
    protected PrintSideAccount noImage;

    public void setBlack(PrintSideAccount value) {
        this.black = value;
    }

    public void setFullColor(PrintSideAccount value) {
        this.fullColor = value;
    }

    public void setMonoColor(PrintSideAccount value) {
        this.monoColor = value;
    }

    public void setNoImage(PrintSideAccount value) {
        this.noImage = value;
    }
}
