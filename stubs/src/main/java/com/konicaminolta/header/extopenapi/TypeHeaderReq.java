/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.header.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeHeaderReq {
    @XmlElement(name = "ApplicationID")
    protected long applicationID;
    @XmlElement(name = "Password")
    protected String password;
    @XmlElement(name = "UserName")
    protected String userName;
    @XmlElement(name = "Version")
    protected Version version;

    public void setApplicationID(long value) {
        this.applicationID = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public void setVersion(Version value) {
        this.version = value;
    }
}
