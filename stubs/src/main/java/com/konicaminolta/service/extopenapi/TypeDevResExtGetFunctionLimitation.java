/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevResExtGetFunctionLimitation {
    @XmlElement(name = "FunctionLimitation")
    protected CmTypeFunctionLimitation functionLimitation;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Result")
    protected CmTypeResult result;
    @XmlElement(name = "User")
    protected ResGetFunctionLimitationUser user;

    public void setFunctionLimitation(CmTypeFunctionLimitation value) {
        this.functionLimitation = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }

    public void setUser(ResGetFunctionLimitationUser value) {
        this.user = value;
    }
}
