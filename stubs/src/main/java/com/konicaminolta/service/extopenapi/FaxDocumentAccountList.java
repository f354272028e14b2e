/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class FaxDocumentAccountList {
    @XmlElement(name = "ArraySize")
    protected String arraySize;
    @XmlElement(name = "FaxDocumentAccount")
    protected List<FaxDocumentAccount> faxDocumentAccount;

    public void setArraySize(String value) {
        this.arraySize = value;
    }

    public List<FaxDocumentAccount> getFaxDocumentAccount() {
        if (faxDocumentAccount == null) {
            faxDocumentAccount = new ArrayList<>();
        }
        return faxDocumentAccount;
    }
}
