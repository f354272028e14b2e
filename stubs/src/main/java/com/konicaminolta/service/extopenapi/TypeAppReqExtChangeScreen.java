/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtChangeScreen {
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "Screen")
    protected CmTypeScreen screen;
    @XmlElement(name = "Session")
    protected CmTypeSession session;
    @XmlElement(name = "URL")
    protected String url;

    public ReqApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setScreen(CmTypeScreen value) {
        this.screen = value;
    }

    public void setSession(CmTypeSession value) {
        this.session = value;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String value) {
        this.url = value;
    }
}
