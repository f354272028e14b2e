/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppResExtGetDeviceSetting {
    @XmlElement(name = "DefaultPanelSetting")
    protected TypeDefaultPanelSetting defaultPanelSetting;
    @XmlElement(name = "FaxSetting")
    protected TypeFaxSetting faxSetting;
    @XmlElement(name = "FunctionLimitation")
    protected CmTypeFunctionLimitation functionLimitation;
    @XmlElement(name = "JobLog")
    protected TypeJobLog jobLog;
    @XmlElement(name = "LogoutSetting")
    protected TypeLogoutSetting logoutSetting;
    @XmlElement(name = "PreviewSetting")
    protected TypePreviewSetting previewSetting;
    @XmlElement(name = "PrintWithoutAuthSetting")
    protected PrintWithoutAuthSetting printWithoutAuthSetting;
    @XmlElement(name = "Result")
    protected CmTypeResult result;
    @XmlElement(name = "ScreenSaverSetting")
    protected TypeScreenSaverSetting screenSaverSetting;

    public TypeDefaultPanelSetting getDefaultPanelSetting() {
        return defaultPanelSetting;
    }

    public TypeFaxSetting getFaxSetting() {
        return faxSetting;
    }

    public CmTypeFunctionLimitation getFunctionLimitation() {
        return functionLimitation;
    }

    public TypeJobLog getJobLog() {
        return jobLog;
    }

    public TypeLogoutSetting getLogoutSetting() {
        return logoutSetting;
    }

    public TypePreviewSetting getPreviewSetting() {
        return previewSetting;
    }

    public PrintWithoutAuthSetting getPrintWithoutAuthSetting() {
        return printWithoutAuthSetting;
    }

    public void setPrintWithoutAuthSetting(PrintWithoutAuthSetting value) {
        this.printWithoutAuthSetting = value;
    }

    public CmTypeResult getResult() {
        return result;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }

    public TypeScreenSaverSetting getScreenSaverSetting() {
        return screenSaverSetting;
    }
}
