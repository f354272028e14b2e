/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtSetBrowserCertificate {
    @XmlElement(name = "CertificateType")
    protected short certificateType;
    @XmlElement(name = "FileName")
    protected String fileName;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "OperatorInfo")
    protected ReqOperatorInfo operatorInfo;
    @XmlElement(name = "Password")
    protected String password;
    @XmlElement(name = "TheSignedForm")
    protected String theSignedForm;

    public void setCertificateType(short value) {
        this.certificateType = value;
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

    public ReqOperatorInfo getOperatorInfo() {
        return operatorInfo;
    }

    public void setOperatorInfo(ReqOperatorInfo value) {
        this.operatorInfo = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getTheSignedForm() {
        return theSignedForm;
    }

    public void setTheSignedForm(String value) {
        this.theSignedForm = value;
    }
}
