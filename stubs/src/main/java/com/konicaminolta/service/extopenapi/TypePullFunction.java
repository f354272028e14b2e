/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypePullFunction {
    @XmlElement(name = "AppNode")
    protected String appNode;
    @XmlElement(name = "AuthenticationType")
    protected short authenticationType;
    @XmlElement(name = "JobNotifySetting")
    protected TypeJobNotifySetting jobNotifySetting;
    @XmlElement(name = "WithRelayServerAuthentication")
    protected short withRelayServerAuthentication;

    public void setAppNode(String value) {
        this.appNode = value;
    }

    public void setAuthenticationType(short value) {
        this.authenticationType = value;
    }

    public void setJobNotifySetting(TypeJobNotifySetting value) {
        this.jobNotifySetting = value;
    }

    public void setWithRelayServerAuthentication(short value) {
        this.withRelayServerAuthentication = value;
    }
}
