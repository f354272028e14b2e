/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqNotifyJobInfo {
    @XmlElement(name = "ContinueStatus")
    protected short continueStatus;
    @XmlElement(name = "ErrorStatus")
    protected short errorStatus;
    @XmlElement(name = "JobID")
    protected String jobID;
    @XmlElement(name = "Type")
    protected short type;

    public short getContinueStatus() {
        return continueStatus;
    }

    public short getErrorStatus() {
        return errorStatus;
    }

    public String getJobID() {
        return jobID;
    }

    public short getType() {
        return type;
    }
}
