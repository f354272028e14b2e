/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.header.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeHeaderDevRes {
    @XmlElement(name = "ApplicationID")
    protected BigInteger applicationID;
    @XmlElement(name = "Version")
    protected Version version;

    public void setApplicationID(BigInteger value) {
        this.applicationID = value;
    }

    public void setVersion(Version value) {
        this.version = value;
    }
}
