/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevReqExtGetFunctionLimitation {
    @XmlElement(name = "ApplicationRegistration")
    protected CmTypeApplicationRegistration applicationRegistration;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "User")
    protected CmTypeUser user;

    public CmTypeApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }

    public CmTypeUser getUser() {
        return user;
    }
}
