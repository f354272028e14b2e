/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqSetPrintLimitationPrintLimitation {
    @XmlElement(name = "BwPrint")
    protected short bwPrint;
    @XmlElement(name = "ColorPrint")
    protected short colorPrint;

    public short getBwPrint() {
        return bwPrint;
    }

    public short getColorPrint() {
        return colorPrint;
    }
}
