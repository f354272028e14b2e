/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class FinishUpAccount {
    @XmlElement(name = "Fold")
    protected Fold fold;
    @XmlElement(name = "Punch")
    protected String punch;
    @XmlElement(name = "Staple")
    protected Staple staple;

    public void setFold(Fold value) {
        this.fold = value;
    }

    public void setPunch(String value) {
        this.punch = value;
    }

    public void setStaple(Staple value) {
        this.staple = value;
    }
}
