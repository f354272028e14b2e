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
public class ScanDocumentAccountList {
    @XmlElement(name = "ArraySize")
    protected short arraySize;
    @XmlElement(name = "ScanDocumentAccount")
    protected List<ScanDocumentAccount> scanDocumentAccount;

    public void setArraySize(short value) {
        this.arraySize = value;
    }

    public List<ScanDocumentAccount> getScanDocumentAccount() {
        if (scanDocumentAccount == null) {
            scanDocumentAccount = new ArrayList<>();
        }
        return scanDocumentAccount;
    }
}
