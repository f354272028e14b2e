/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeFunctionLimitationOutputLimitation {
    @XmlElement(name = "ColorPrint")
    protected short colorPrint;
    @XmlElement(name = "ColorSend")
    protected short colorSend;
    @XmlElement(name = "MonochromePrint")
    protected short monochromePrint;

    public short getColorPrint() {
        return colorPrint;
    }

    public void setColorPrint(short value) {
        this.colorPrint = value;
    }

    public void setColorSend(short value) {
        this.colorSend = value;
    }

    public void setMonochromePrint(short value) {
        this.monochromePrint = value;
    }
}
