/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypePrintLimitation {
    @XmlElement(name = "Color")
    protected TypePrintLimitationColor color;
    @XmlElement(name = "Monochrome")
    protected TypePrintLimitationMonochrome monochrome;
    @XmlElement(name = "Total")
    protected TypePrintLimitationTotal total;
    @XmlElement(name = "Type")
    protected Short type;

    public TypePrintLimitationColor getColor() {
        return color;
    }

    public void setColor(TypePrintLimitationColor value) {
        this.color = value;
    }

    public TypePrintLimitationMonochrome getMonochrome() {
        return monochrome;
    }

    public void setMonochrome(TypePrintLimitationMonochrome value) {
        this.monochrome = value;
    }

    public TypePrintLimitationTotal getTotal() {
        return total;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short value) {
        this.type = value;
    }
}
