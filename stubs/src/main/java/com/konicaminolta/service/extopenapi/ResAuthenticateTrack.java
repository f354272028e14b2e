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
public class ResAuthenticateTrack {
    @XmlElement(name = "ID")
    protected BigInteger id;
    @XmlElement(name = "Name")
    protected String name;

    public void setID(BigInteger value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
