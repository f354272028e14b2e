/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class FaxMap {
    @XmlElement(name = "CommunicationAccount")
    protected String communicationAccount;
    @XmlElement(name = "ConnectAccount")
    protected String connectAccount;
    @XmlElement(name = "FaxDocumentAccountList")
    protected FaxDocumentAccountList faxDocumentAccountList;

    public void setCommunicationAccount(String value) {
        this.communicationAccount = value;
    }

    public void setConnectAccount(String value) {
        this.connectAccount = value;
    }

    public void setFaxDocumentAccountList(FaxDocumentAccountList value) {
        this.faxDocumentAccountList = value;
    }
}
