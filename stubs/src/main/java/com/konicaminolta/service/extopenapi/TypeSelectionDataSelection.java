/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeSelectionDataSelection {
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "Name")
    protected String name;

    public void setID(String value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
