/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeScanTypeDFunction {
    @XmlElement(name = "AuthenticationType")
    protected short authenticationType;
    @XmlElement(name = "JobNotifySetting")
    protected TypeJobNotifySetting jobNotifySetting;

    public void setAuthenticationType(short value) {
        this.authenticationType = value;
    }

    public void setJobNotifySetting(TypeJobNotifySetting value) {
        this.jobNotifySetting = value;
    }
}
