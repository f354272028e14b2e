/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Response built by setters only and marshalled by field access: each element appears under its
 * listed name, and any field left null is omitted from the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevResExtAuthenticate {
    @XmlElement(name = "AuthParameterList")
    protected AuthParameterList authParameterList;
    @XmlElement(name = "AuthenticationState")
    protected AuthenticationState authenticationState;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Message")
    protected CmTypeMessage message;
    @XmlElement(name = "Result")
    protected CmTypeResult result;
    @XmlElement(name = "Track")
    protected ResAuthenticateTrack track;
    @XmlElement(name = "User")
    protected ResAuthenticateUser user;
    @XmlElement(name = "UserDataInfo")
    protected UserDataInfo userDataInfo;
    @XmlElement(name = "UserInformation")
    protected CmTypeUserInformation userInformation;

    public void setAuthParameterList(AuthParameterList value) {
        this.authParameterList = value;
    }

    public void setAuthenticationState(AuthenticationState value) {
        this.authenticationState = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setMessage(CmTypeMessage value) {
        this.message = value;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }

    public void setTrack(ResAuthenticateTrack value) {
        this.track = value;
    }

    public void setUser(ResAuthenticateUser value) {
        this.user = value;
    }

    public void setUserDataInfo(UserDataInfo value) {
        this.userDataInfo = value;
    }

    public void setUserInformation(CmTypeUserInformation value) {
        this.userInformation = value;
    }
}
