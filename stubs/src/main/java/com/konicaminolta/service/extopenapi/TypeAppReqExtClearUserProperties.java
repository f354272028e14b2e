/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtClearUserProperties {
    @XmlElement(name = "BoxProcessing")
    protected ReqBoxProcessing boxProcessing;
    @XmlElement(name = "ClearAllProperties")
    protected short clearAllProperties;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "OperatorInfo")
    protected ReqOperatorInfo operatorInfo;
    @XmlElement(name = "User")
    protected ReqUser user;

    public void setBoxProcessing(ReqBoxProcessing value) {
        this.boxProcessing = value;
    }

    public void setClearAllProperties(short value) {
        this.clearAllProperties = value;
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

    public ReqUser getUser() {
        return user;
    }

    public void setUser(ReqUser value) {
        this.user = value;
    }
}
