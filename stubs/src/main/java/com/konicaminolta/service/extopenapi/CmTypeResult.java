/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeResult {
    @XmlElement(name = "ErrorInfo")
    protected TypeResultErrorInfo errorInfo;
    @XmlElement(name = "ResultInfo")
    protected short resultInfo;

    public TypeResultErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(TypeResultErrorInfo value) {
        this.errorInfo = value;
    }

    public short getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(short value) {
        this.resultInfo = value;
    }
}
