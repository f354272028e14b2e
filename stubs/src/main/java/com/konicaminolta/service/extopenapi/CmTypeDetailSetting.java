/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeDetailSetting {
    @XmlElement(name = "Authentication")
    protected TypeAuthentication authentication;
    @XmlElement(name = "BrowserInfo")
    protected TypeBrowserInfo browserInfo;
    @XmlElement(name = "PullPrint")
    protected TypePullPrint pullPrint;
    @XmlElement(name = "Scan")
    protected TypeScan scan;

    public TypeAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(TypeAuthentication value) {
        this.authentication = value;
    }

    public void setBrowserInfo(TypeBrowserInfo value) {
        this.browserInfo = value;
    }

    public TypePullPrint getPullPrint() {
        return pullPrint;
    }

    public void setPullPrint(TypePullPrint value) {
        this.pullPrint = value;
    }

    public TypeScan getScan() {
        return scan;
    }

    public void setScan(TypeScan value) {
        this.scan = value;
    }
}
