/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeControlStringControl {
    @XmlElement(name = "DisplayType")
    protected short displayType;
    @XmlElement(name = "KeyBoardType")
    protected short keyBoardType;
    @XmlElement(name = "Max")
    protected short max;
    @XmlElement(name = "Min")
    protected short min;
    @XmlElement(name = "Value")
    protected String value;

    public void setDisplayType(short value) {
        this.displayType = value;
    }

    public void setKeyBoardType(short value) {
        this.keyBoardType = value;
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
