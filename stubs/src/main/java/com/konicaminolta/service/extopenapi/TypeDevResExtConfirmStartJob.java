/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevResExtConfirmStartJob {
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Result")
    protected CmTypeResult result;

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }
}
