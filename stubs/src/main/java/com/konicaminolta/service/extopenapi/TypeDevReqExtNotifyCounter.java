/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeDevReqExtNotifyCounter {
    @XmlElement(name = "Account")
    protected ReqNotifyCounterAccount account;
    @XmlElement(name = "ApplicationRegistration")
    protected CmTypeApplicationRegistration applicationRegistration;
    @XmlElement(name = "Counter")
    protected CmTypeCounter counter;
    @XmlElement(name = "FileName")
    protected String fileName;
    @XmlElement(name = "FunctionVersion")
    protected CmTypeFunctionVersion functionVersion;
    @XmlElement(name = "NotifyJobInfo")
    protected ReqNotifyJobInfo notifyJobInfo;
    @XmlElement(name = "Track")
    protected ReqNotifyCounterTrack track;
    @XmlElement(name = "User")
    protected CmTypeUser user;
    @XmlElement(name = "UserName")
    protected String userName;

    public ReqNotifyCounterAccount getAccount() {
        return account;
    }

    public CmTypeApplicationRegistration getApplicationRegistration() {
        return applicationRegistration;
    }

    public CmTypeCounter getCounter() {
        return counter;
    }

    public String getFileName() {
        return fileName;
    }

    public CmTypeFunctionVersion getFunctionVersion() {
        return functionVersion;
    }

    public ReqNotifyJobInfo getNotifyJobInfo() {
        return notifyJobInfo;
    }

    public ReqNotifyCounterTrack getTrack() {
        return track;
    }

    public CmTypeUser getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }
}
