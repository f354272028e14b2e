/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypePullPrint {
    @XmlElement(name = "OpenAPIProtocolSetting")
    protected TypeOpenAPIProtocolSetting openAPIProtocolSetting;
    @XmlElement(name = "PullFunction")
    protected TypePullFunction pullFunction;

    public TypeOpenAPIProtocolSetting getOpenAPIProtocolSetting() {
        return openAPIProtocolSetting;
    }

    public void setOpenAPIProtocolSetting(TypeOpenAPIProtocolSetting value) {
        this.openAPIProtocolSetting = value;
    }

    public TypePullFunction getPullFunction() {
        return pullFunction;
    }

    public void setPullFunction(TypePullFunction value) {
        this.pullFunction = value;
    }
}
