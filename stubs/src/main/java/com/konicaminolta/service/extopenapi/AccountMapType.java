/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccountMapType {
    @XmlElement(name = "CopyMapType")
    protected short copyMapType;
    @XmlElement(name = "FaxMapType")
    protected short faxMapType;
    @XmlElement(name = "PrintMapType")
    protected short printMapType;
    @XmlElement(name = "ScanMapType")
    protected short scanMapType;

    public void setCopyMapType(short value) {
        this.copyMapType = value;
    }

    public void setFaxMapType(short value) {
        this.faxMapType = value;
    }

    public void setPrintMapType(short value) {
        this.printMapType = value;
    }

    public void setScanMapType(short value) {
        this.scanMapType = value;
    }
}
