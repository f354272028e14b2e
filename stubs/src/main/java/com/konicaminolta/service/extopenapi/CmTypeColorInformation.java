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
public class CmTypeColorInformation {
    @XmlElement(name = "Depth")
    protected BigInteger depth;

    public BigInteger getDepth() {
        return depth;
    }

    public void setDepth(BigInteger value) {
        this.depth = value;
    }
}
