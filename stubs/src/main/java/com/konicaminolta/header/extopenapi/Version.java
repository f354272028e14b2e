/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.header.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Version {
    @XmlElement(name = "Major")
    protected long major;
    @XmlElement(name = "Minor")
    protected long minor;

    public void setMajor(long value) {
        this.major = value;
    }

    public void setMinor(long value) {
        this.minor = value;
    }
}
