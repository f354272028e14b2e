/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypePrintLimitationColor {
    @XmlElement(name = "Entry")
    protected short entry;
    @XmlElement(name = "Limit")
    protected BigInteger limit;

    public void setEntry(short value) {
        this.entry = value;
    }

    public BigInteger getLimit() {
        return limit;
    }

    public void setLimit(BigInteger value) {
        this.limit = value;
    }
}
