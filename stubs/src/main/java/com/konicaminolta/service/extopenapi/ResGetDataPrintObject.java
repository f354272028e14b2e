/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResGetDataPrintObject {
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "Icon")
    protected Msg1TypeIcon icon;
    @XmlElement(name = "LinkButton")
    protected ResGetDataLinkButton linkButton;
    @XmlElement(name = "Name")
    protected String name;

    public void setID(String value) {
        this.id = value;
    }

    public void setIcon(Msg1TypeIcon value) {
        this.icon = value;
    }

    public void setLinkButton(ResGetDataLinkButton value) {
        this.linkButton = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
