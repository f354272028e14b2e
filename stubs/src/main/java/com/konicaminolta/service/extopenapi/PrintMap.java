/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintMap {
    @XmlElement(name = "DocumentAccountList")
    protected DocumentAccountList documentAccountList;
    @XmlElement(name = "FinishUpAccount")
    protected FinishUpAccount finishUpAccount;
    @XmlElement(name = "GeneralDocumentAccountList")
    protected GeneralDocumentAccountList generalDocumentAccountList;

    public void setDocumentAccountList(DocumentAccountList value) {
        this.documentAccountList = value;
    }

    public void setFinishUpAccount(FinishUpAccount value) {
        this.finishUpAccount = value;
    }

    public void setGeneralDocumentAccountList(GeneralDocumentAccountList value) {
        this.generalDocumentAccountList = value;
    }
}
