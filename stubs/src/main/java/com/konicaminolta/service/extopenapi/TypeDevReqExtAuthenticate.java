/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevReqExtAuthenticate {
    @XmlElement(name = "ApplicationRegistration")
    protected CmTypeApplicationRegistration applicationRegistration;
    @XmlElement(name = "AuthenticationDevice")
    protected ReqAuthenticateAuthenticationDevice authenticationDevice;
    @XmlElement(name = "CustomAuthValue")
    protected CmTypeCustomValue customAuthValue;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Screen")
    protected CmTypeScreen screen;

    public CmTypeApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public ReqAuthenticateAuthenticationDevice getAuthenticationDevice() {
        return authenticationDevice;
    }

    public CmTypeCustomValue getCustomAuthValue() {
        return customAuthValue;
    }

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }

    public CmTypeScreen getScreen() {
        return screen;
    }
}
