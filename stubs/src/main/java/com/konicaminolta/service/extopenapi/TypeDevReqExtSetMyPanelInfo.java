/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevReqExtSetMyPanelInfo {
    @XmlElement(name = "ApplicationRegistration")
    protected CmTypeApplicationRegistration applicationRegistration;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;

    public CmTypeApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }
}
