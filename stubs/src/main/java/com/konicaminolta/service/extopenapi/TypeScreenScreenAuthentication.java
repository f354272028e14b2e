/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeScreenScreenAuthentication {
    @XmlElement(name = "CustomSetting")
    protected Msg1TypeCustomSetting customSetting;
    @XmlElement(name = "Title")
    protected String title;

    public void setCustomSetting(Msg1TypeCustomSetting value) {
        this.customSetting = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }
}
