/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtNotifyAuthenticate {
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "AuthParameterList")
    protected AuthParameterList authParameterList;
    @XmlElement(name = "AuthenticationDevice")
    protected TypeAuthenticationDevice authenticationDevice;
    @XmlElement(name = "AuthenticationState")
    protected AuthenticationState authenticationState;
    @XmlElement(name = "ConfirmConnectType")
    protected short confirmConnectType;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Message")
    protected CmTypeMessage message;
    @XmlElement(name = "Track")
    protected ReqAuthenticateTrack track;
    @XmlElement(name = "User")
    protected CmTypeUser user;
    @XmlElement(name = "UserDataInfo")
    protected UserDataInfo userDataInfo;
    @XmlElement(name = "UserInformation")
    protected CmTypeUserInformation userInformation;

    public ReqApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public void setAuthParameterList(AuthParameterList value) {
        this.authParameterList = value;
    }

    public void setAuthenticationDevice(TypeAuthenticationDevice value) {
        this.authenticationDevice = value;
    }

    public AuthenticationState getAuthenticationState() {
        return authenticationState;
    }

    public void setAuthenticationState(AuthenticationState value) {
        this.authenticationState = value;
    }

    public void setConfirmConnectType(short value) {
        this.confirmConnectType = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setMessage(CmTypeMessage value) {
        this.message = value;
    }

    public void setTrack(ReqAuthenticateTrack value) {
        this.track = value;
    }

    public CmTypeUser getUser() {
        return user;
    }

    public void setUser(CmTypeUser value) {
        this.user = value;
    }

    public void setUserDataInfo(UserDataInfo value) {
        this.userDataInfo = value;
    }

    public void setUserInformation(CmTypeUserInformation value) {
        this.userInformation = value;
    }
}
