/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAuthenticationFunction {
    @XmlElement(name = "Authentication")
    protected short authentication;
    @XmlElement(name = "ConfirmationScreen")
    protected short confirmationScreen;
    @XmlElement(name = "CounterLimit")
    protected short counterLimit;
    @XmlElement(name = "CounterManagement")
    protected short counterManagement;
    @XmlElement(name = "DownloadType")
    protected short downloadType;
    @XmlElement(name = "FunctionLimit")
    protected short functionLimit;
    @XmlElement(name = "NetworkDeviceAuthentication")
    protected short networkDeviceAuthentication;
    @XmlElement(name = "UserAddress")
    protected short userAddress;
    @XmlElement(name = "UserBox")
    protected short userBox;
    @XmlElement(name = "UserConfiguration")
    protected UserConfiguration userConfiguration;
    @XmlElement(name = "UserDefault")
    protected short userDefault;

    public void setAuthentication(short value) {
        this.authentication = value;
    }

    public void setConfirmationScreen(short value) {
        this.confirmationScreen = value;
    }

    public short getCounterLimit() {
        return counterLimit;
    }

    public void setCounterLimit(short value) {
        this.counterLimit = value;
    }

    public short getCounterManagement() {
        return counterManagement;
    }

    public void setCounterManagement(short value) {
        this.counterManagement = value;
    }

    public void setDownloadType(short value) {
        this.downloadType = value;
    }

    public void setFunctionLimit(short value) {
        this.functionLimit = value;
    }

    public void setNetworkDeviceAuthentication(short value) {
        this.networkDeviceAuthentication = value;
    }

    public void setUserAddress(short value) {
        this.userAddress = value;
    }

    public void setUserBox(short value) {
        this.userBox = value;
    }

    public void setUserConfiguration(UserConfiguration value) {
        this.userConfiguration = value;
    }

    public void setUserDefault(short value) {
        this.userDefault = value;
    }
}
