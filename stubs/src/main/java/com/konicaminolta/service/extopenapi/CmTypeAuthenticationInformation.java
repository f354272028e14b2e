/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeAuthenticationInformation {
    @XmlElement(name = "AuthSetting")
    protected Short authSetting;
    @XmlElement(name = "PublicSetting")
    protected Short publicSetting;
    @XmlElement(name = "TrackSetting")
    protected Short trackSetting;

    public Short getAuthSetting() {
        return authSetting;
    }

    public void setAuthSetting(Short value) {
        this.authSetting = value;
    }

    public Short getPublicSetting() {
        return publicSetting;
    }

    public Short getTrackSetting() {
        return trackSetting;
    }
}
