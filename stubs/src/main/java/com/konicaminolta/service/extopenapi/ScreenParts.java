/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScreenParts {
    @XmlElement(name = "CancelButton")
    protected CancelButton cancelButton;
    @XmlElement(name = "ControlList")
    protected ScreenPartsControlList controlList;
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "Message")
    protected String message;

    public void setCancelButton(CancelButton value) {
        this.cancelButton = value;
    }

    public void setControlList(ScreenPartsControlList value) {
        this.controlList = value;
    }

    public void setID(String value) {
        this.id = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
