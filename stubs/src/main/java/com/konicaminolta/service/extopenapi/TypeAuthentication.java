/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAuthentication {
    @XmlElement(name = "AuthenticationFunction")
    protected TypeAuthenticationFunction authenticationFunction;
    @XmlElement(name = "AuthenticationOpenAPIProtocolSetting")
    protected TypeAuthenticationOpenAPIProtocolSetting authenticationOpenAPIProtocolSetting;
    @XmlElement(name = "ControlList")
    protected TypeAuthenticationControlList controlList;
    @XmlElement(name = "ControlStateList")
    protected TypeControlStateList controlStateList;
    @XmlElement(name = "CounterLimitSetting")
    protected CounterLimitSetting counterLimitSetting;
    @XmlElement(name = "CounterManagementSetting")
    protected CounterManagementSetting counterManagementSetting;
    @XmlElement(name = "Langcode")
    protected short langcode;
    @XmlElement(name = "Screen")
    protected CmTypeScreen screen;
    @XmlElement(name = "ScreenPartsList")
    protected ScreenPartsList screenPartsList;

    public TypeAuthenticationFunction getAuthenticationFunction() {
        return authenticationFunction;
    }

    public void setAuthenticationFunction(TypeAuthenticationFunction value) {
        this.authenticationFunction = value;
    }

    public TypeAuthenticationOpenAPIProtocolSetting getAuthenticationOpenAPIProtocolSetting() {
        return authenticationOpenAPIProtocolSetting;
    }

    public void setAuthenticationOpenAPIProtocolSetting(TypeAuthenticationOpenAPIProtocolSetting value) {
        this.authenticationOpenAPIProtocolSetting = value;
    }

    public TypeAuthenticationControlList getControlList() {
        return controlList;
    }

    public void setControlList(TypeAuthenticationControlList value) {
        this.controlList = value;
    }

    public TypeControlStateList getControlStateList() {
        return controlStateList;
    }

    public void setControlStateList(TypeControlStateList value) {
        this.controlStateList = value;
    }

    public void setCounterLimitSetting(CounterLimitSetting value) {
        this.counterLimitSetting = value;
    }

    public void setCounterManagementSetting(CounterManagementSetting value) {
        this.counterManagementSetting = value;
    }

    public void setLangcode(short value) {
        this.langcode = value;
    }

    public void setScreen(CmTypeScreen value) {
        this.screen = value;
    }

    public ScreenPartsList getScreenPartsList() {
        return screenPartsList;
    }

    public void setScreenPartsList(ScreenPartsList value) {
        this.screenPartsList = value;
    }
}
