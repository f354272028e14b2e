/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResApplicationRegistration {
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "No")
    protected short no;

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public short getNo() {
        return no;
    }

    public void setNo(short value) {
        this.no = value;
    }
}
