/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtStartJob {
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "ControlFileSetting")
    protected ControlFileSetting controlFileSetting;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "ImageTransferProtocolSetting")
    protected CmTypeImageTransferProtocolSetting imageTransferProtocolSetting;
    @XmlElement(name = "Preview")
    protected short preview;
    @XmlElement(name = "ScanSetting")
    protected CmTypeScanSetting scanSetting;
    @XmlElement(name = "Session")
    protected CmTypeSession session;
    @XmlElement(name = "StartJobType")
    protected short startJobType;
    @XmlElement(name = "User")
    protected CmTypeUser user;

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public void setControlFileSetting(ControlFileSetting value) {
        this.controlFileSetting = value;
    }

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public CmTypeImageTransferProtocolSetting getImageTransferProtocolSetting() {
        return imageTransferProtocolSetting;
    }

    public void setImageTransferProtocolSetting(CmTypeImageTransferProtocolSetting value) {
        this.imageTransferProtocolSetting = value;
    }

    public void setPreview(short value) {
        this.preview = value;
    }

    public CmTypeScanSetting getScanSetting() {
        return scanSetting;
    }

    public void setScanSetting(CmTypeScanSetting value) {
        this.scanSetting = value;
    }

    public void setSession(CmTypeSession value) {
        this.session = value;
    }

    public void setStartJobType(short value) {
        this.startJobType = value;
    }

    public void setUser(CmTypeUser value) {
        this.user = value;
    }
}
