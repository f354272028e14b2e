/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserConfiguration {
    @XmlElement(name = "DefaultApplication")
    protected DefaultApplication defaultApplication;
    @XmlElement(name = "MyPanel")
    protected MyPanel myPanel;

    public void setDefaultApplication(DefaultApplication value) {
        this.defaultApplication = value;
    }

    public void setMyPanel(MyPanel value) {
        this.myPanel = value;
    }
}
