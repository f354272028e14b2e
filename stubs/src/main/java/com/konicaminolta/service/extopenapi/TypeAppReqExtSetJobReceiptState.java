/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppReqExtSetJobReceiptState {
    @XmlElement(name = "ApplicationRegistration")
    protected ReqApplicationRegistration applicationRegistration;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "JobType")
    protected short jobType;
    @XmlElement(name = "Session")
    protected CmTypeSession session;
    @XmlElement(name = "StartKeyState")
    protected short startKeyState;

    public void setApplicationRegistration(ReqApplicationRegistration value) {
        this.applicationRegistration = value;
    }

    public void setFunctionVersion(CmTypeFunctionVersion value) {
        this.functionVersion = value;
    }

    public void setJobType(short value) {
        this.jobType = value;
    }

    public void setSession(CmTypeSession value) {
        this.session = value;
    }

    public short getStartKeyState() {
        return startKeyState;
    }

    public void setStartKeyState(short value) {
        this.startKeyState = value;
    }
}
