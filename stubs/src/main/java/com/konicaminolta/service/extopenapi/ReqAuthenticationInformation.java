/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqAuthenticationInformation {
    @XmlElement(name = "AuthSetting")
    protected short authSetting;
    @XmlElement(name = "BoxAdmin")
    protected short boxAdmin;
    @XmlElement(name = "PublicSetting")
    protected short publicSetting;

    public short getAuthSetting() {
        return authSetting;
    }

    public void setAuthSetting(short value) {
        this.authSetting = value;
    }

    public void setBoxAdmin(short value) {
        this.boxAdmin = value;
    }

    public void setPublicSetting(short value) {
        this.publicSetting = value;
    }
}
