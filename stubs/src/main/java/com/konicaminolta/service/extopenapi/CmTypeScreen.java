/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * JAXB binds each field to its element; type is a boxed Short, so it stays null if never set or
 * absent from XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeScreen {
    @XmlElement(name = "Authentication")
    protected TypeScreenScreenAuthentication authentication;
    @XmlElement(name = "FileList")
    protected TypeScreenFileList fileList;
    @XmlElement(name = "ID")
    protected String id;
    @XmlElement(name = "LinkButtonList")
    protected TypeScreenLinkButtonList linkButtonList;
    @XmlElement(name = "Message")
    protected String message;
    @XmlElement(name = "Type")
    protected Short type;

    public void setAuthentication(TypeScreenScreenAuthentication value) {
        this.authentication = value;
    }

    public void setFileList(TypeScreenFileList value) {
        this.fileList = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public void setLinkButtonList(TypeScreenLinkButtonList value) {
        this.linkButtonList = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short value) {
        this.type = value;
    }
}
