/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeControl {
    @XmlElement(name = "CustomName")
    protected String customName;
    @XmlElement(name = "EditType")
    protected short editType;
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "MeaningType")
    protected short meaningType;
    @XmlElement(name = "Message")
    protected String message;
    @XmlElement(name = "SearchStringControl")
    protected TypeControlSearchStringControl searchStringControl;
    @XmlElement(name = "StringControl")
    protected TypeControlStringControl stringControl;
    @XmlElement(name = "StringSelectionControl")
    protected TypeControlStringSelectionControl stringSelectionControl;
    @XmlElement(name = "Type")
    protected short type;
    @XmlElement(name = "UsageType")
    protected short usageType;

    public void setCustomName(String value) {
        this.customName = value;
    }

    public void setEditType(short value) {
        this.editType = value;
    }

    public void setID(String value) {
        this.id = value;
    }

    public void setMeaningType(short value) {
        this.meaningType = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public void setSearchStringControl(TypeControlSearchStringControl value) {
        this.searchStringControl = value;
    }

    public void setStringControl(TypeControlStringControl value) {
        this.stringControl = value;
    }

    public void setStringSelectionControl(TypeControlStringSelectionControl value) {
        this.stringSelectionControl = value;
    }

    public void setType(short value) {
        this.type = value;
    }

    public void setUsageType(short value) {
        this.usageType = value;
    }
}
