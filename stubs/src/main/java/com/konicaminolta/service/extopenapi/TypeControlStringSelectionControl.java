/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeControlStringSelectionControl {
    @XmlElement(name = "KeyBoardType")
    protected short keyBoardType;
    @XmlElement(name = "ListButton")
    protected TypeControlListButton listButton;
    @XmlElement(name = "ListType")
    protected short listType;
    @XmlElement(name = "Max")
    protected short max;
    @XmlElement(name = "Min")
    protected short min;
    @XmlElement(name = "Value")
    protected String value;

    public void setKeyBoardType(short value) {
        this.keyBoardType = value;
    }

    public void setListButton(TypeControlListButton value) {
        this.listButton = value;
    }

    public void setListType(short value) {
        this.listType = value;
    }

    public void setMax(short value) {
        this.max = value;
    }

    public void setMin(short value) {
        this.min = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
