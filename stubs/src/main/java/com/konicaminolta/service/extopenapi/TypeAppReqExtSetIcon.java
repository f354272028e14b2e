/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtSetIcon {
    @XmlElement(name = "ApplicationLogoIcon")
    protected ReqApplicationLogoIcon applicationLogoIcon;
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "FileName")
    protected String fileName;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "IconType")
    protected short iconType;
    @XmlElement(name = "OperatorInfo")
    protected ReqOperatorInfo operatorInfo;
    @XmlElement(name = "TheSignedForm")
    protected String theSignedForm;

    public void setApplicationLogoIcon(ReqApplicationLogoIcon value) {
        this.applicationLogoIcon = value;
    }

    public ReqApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public short getIconType() {
        return iconType;
    }

    public void setIconType(short value) {
        this.iconType = value;
    }

    public ReqOperatorInfo getOperatorInfo() {
        return operatorInfo;
    }

    public void setOperatorInfo(ReqOperatorInfo value) {
        this.operatorInfo = value;
    }

    public String getTheSignedForm() {
        return theSignedForm;
    }

    public void setTheSignedForm(String value) {
        this.theSignedForm = value;
    }
}
