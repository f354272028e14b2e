/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqGetControlDataObtainCondition {
    @XmlElement(name = "Control")
    protected MsgTypeControl control;
    @XmlElement(name = "Keyword")
    protected String keyword;
    @XmlElement(name = "Length")
    protected int length;
    @XmlElement(name = "Screen")
    protected CmTypeScreen screen;
    @XmlElement(name = "Start")
    protected int start;

    public MsgTypeControl getControl() {
        return control;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getLength() {
        return length;
    }

    public CmTypeScreen getScreen() {
        return screen;
    }

    public int getStart() {
        return start;
    }
}
