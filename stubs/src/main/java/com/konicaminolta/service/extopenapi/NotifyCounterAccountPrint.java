/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class NotifyCounterAccountPrint {
    @XmlElement(name = "DocumentChargeList")
    protected TypeDocumentChargeList documentChargeList;

    public TypeDocumentChargeList getDocumentChargeList() {
        return documentChargeList;
    }
}
