/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtSetDeviceSetting {
    @XmlElement(name = "DefaultPanelSetting")
    protected TypeDefaultPanelSetting defaultPanelSetting;
    @XmlElement(name = "FaxSetting")
    protected TypeFaxSetting faxSetting;
    @XmlElement(name = "FunctionLimitation")
    protected CmTypeFunctionLimitation functionLimitation;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "JobLog")
    protected TypeJobLog jobLog;
    @XmlElement(name = "LogoutSetting")
    protected TypeLogoutSetting logoutSetting;
    @XmlElement(name = "OperatorInfo")
    protected ReqOperatorInfo operatorInfo;
    @XmlElement(name = "PreviewSetting")
    protected TypePreviewSetting previewSetting;
    @XmlElement(name = "PrintWithoutAuthSetting")
    protected PrintWithoutAuthSetting printWithoutAuthSetting;
    @XmlElement(name = "ScreenSaverSetting")
    protected TypeScreenSaverSetting screenSaverSetting;
    @XmlElement(name = "SettingType")
    protected short settingType;

    public void setDefaultPanelSetting(TypeDefaultPanelSetting value) {
        this.defaultPanelSetting = value;
    }

    public void setFaxSetting(TypeFaxSetting value) {
        this.faxSetting = value;
    }

    public void setFunctionLimitation(CmTypeFunctionLimitation value) {
        this.functionLimitation = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setJobLog(TypeJobLog value) {
        this.jobLog = value;
    }

    public void setLogoutSetting(TypeLogoutSetting value) {
        this.logoutSetting = value;
    }

    public ReqOperatorInfo getOperatorInfo() {
        return operatorInfo;
    }

    public void setOperatorInfo(ReqOperatorInfo value) {
        this.operatorInfo = value;
    }

    public void setPreviewSetting(TypePreviewSetting value) {
        this.previewSetting = value;
    }

    public PrintWithoutAuthSetting getPrintWithoutAuthSetting() {
        return printWithoutAuthSetting;
    }

    public void setPrintWithoutAuthSetting(PrintWithoutAuthSetting value) {
        this.printWithoutAuthSetting = value;
    }

    public void setScreenSaverSetting(TypeScreenSaverSetting value) {
        this.screenSaverSetting = value;
    }

    public short getSettingType() {
        return settingType;
    }

    public void setSettingType(short value) {
        this.settingType = value;
    }
}
