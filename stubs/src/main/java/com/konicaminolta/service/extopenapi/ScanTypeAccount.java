/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanTypeAccount {
    @XmlElement(name = "NetWorkFax")
    protected String netWorkFax;
    @XmlElement(name = "PullScan")
    protected String pullScan;
    @XmlElement(name = "PushScan")
    protected String pushScan;

    public void setNetWorkFax(String value) {
        this.netWorkFax = value;
    }

    public void setPullScan(String value) {
        this.pullScan = value;
    }

    public void setPushScan(String value) {
        this.pushScan = value;
    }
}
