/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeFunctionVersion {
    @XmlElement(name = "ApplicationType")
    protected short applicationType;
    @XmlElement(name = "Major")
    protected short major;
    @XmlElement(name = "Minor")
    protected short minor;
    @XmlElement(name = "Special")
    protected String special;

    public short getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(short value) {
        this.applicationType = value;
    }

    public short getMajor() {
        return major;
    }

    public void setMajor(short value) {
        this.major = value;
    }

    public short getMinor() {
        return minor;
    }

    public void setMinor(short value) {
        this.minor = value;
    }

    public void setSpecial(String value) {
        this.special = value;
    }
}
