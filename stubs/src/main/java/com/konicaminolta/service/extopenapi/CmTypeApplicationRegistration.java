/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeApplicationRegistration {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "No")
    protected Short no;
    @XmlElement(name = "Node")
    protected String node;

    public void setName(String value) {
        this.name = value;
    }

    public Short getNo() {
        return no;
    }

    public void setNo(Short value) {
        this.no = value;
    }

    public String getNode() {
        return node;
    }
}
