/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ControlFileSetting {
    @XmlElement(name = "CategoryNode")
    protected String categoryNode;
    @XmlElement(name = "CustomValue")
    protected CmTypeCustomValue customValue;
    @XmlElement(name = "JobTicket")
    protected JobTicket jobTicket;

    public void setCategoryNode(String value) {
        this.categoryNode = value;
    }

    public void setCustomValue(CmTypeCustomValue value) {
        this.customValue = value;
    }

    public void setJobTicket(JobTicket value) {
        this.jobTicket = value;
    }
}
