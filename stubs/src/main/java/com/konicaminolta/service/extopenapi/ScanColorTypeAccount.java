/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanColorTypeAccount {
    @XmlElement(name = "Black")
    protected ScanTypeAccount black;
    @XmlElement(name = "FullColor")
    protected ScanTypeAccount fullColor;
    @XmlElement(name = "GrayScale")
    protected ScanTypeAccount grayScale;

    public void setBlack(ScanTypeAccount value) {
        this.black = value;
    }

    public void setFullColor(ScanTypeAccount value) {
        this.fullColor = value;
    }

    public void setGrayScale(ScanTypeAccount value) {
        this.grayScale = value;
    }
}
