/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppResExtGetDeviceInfo {
    @XmlElement(name = "AccountMapOperationMethod")
    protected Short accountMapOperationMethod;
    @XmlElement(name = "AuthenticationDeviceList")
    protected TypeAuthenticationDeviceList authenticationDeviceList;
    @XmlElement(name = "AuthenticationInformation")
    protected CmTypeAuthenticationInformation authenticationInformation;
    @XmlElement(name = "Capability")
    protected TypeCapability capability;
    @XmlElement(name = "DeviceInformation")
    protected CmTypeDeviceInformation deviceInformation;
    @XmlElement(name = "HDD")
    protected TypeHDD hdd;
    @XmlElement(name = "PanelInformation")
    protected CmTypePanelInformation panelInformation;
    @XmlElement(name = "Result")
    protected CmTypeResult result;
    @XmlElement(name = "ScanFunctionInformation")
    protected CmTypeScanFunctionInformation scanFunctionInformation;
    @XmlElement(name = "SupportFunction")
    protected CmTypeSupportFunction supportFunction;

    public Short getAccountMapOperationMethod() {
        return accountMapOperationMethod;
    }

    public TypeAuthenticationDeviceList getAuthenticationDeviceList() {
        return authenticationDeviceList;
    }

    public void setAuthenticationDeviceList(TypeAuthenticationDeviceList value) {
        this.authenticationDeviceList = value;
    }

    public CmTypeAuthenticationInformation getAuthenticationInformation() {
        return authenticationInformation;
    }

    public void setAuthenticationInformation(CmTypeAuthenticationInformation value) {
        this.authenticationInformation = value;
    }

    public TypeCapability getCapability() {
        return capability;
    }

    public void setCapability(TypeCapability value) {
        this.capability = value;
    }

    public CmTypeDeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(CmTypeDeviceInformation value) {
        this.deviceInformation = value;
    }

    public TypeHDD getHDD() {
        return hdd;
    }

    public void setHDD(TypeHDD value) {
        this.hdd = value;
    }

    public CmTypePanelInformation getPanelInformation() {
        return panelInformation;
    }

    public void setPanelInformation(CmTypePanelInformation value) {
        this.panelInformation = value;
    }

    public CmTypeResult getResult() {
        return result;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }

    public CmTypeScanFunctionInformation getScanFunctionInformation() {
        return scanFunctionInformation;
    }

    public void setScanFunctionInformation(CmTypeScanFunctionInformation value) {
        this.scanFunctionInformation = value;
    }

    public CmTypeSupportFunction getSupportFunction() {
        return supportFunction;
    }

    public void setSupportFunction(CmTypeSupportFunction value) {
        this.supportFunction = value;
    }
}
