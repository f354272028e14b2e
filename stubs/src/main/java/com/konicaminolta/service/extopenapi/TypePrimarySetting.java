/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypePrimarySetting {
    @XmlElement(name = "Address")
    protected String address;
    @XmlElement(name = "PortNo")
    protected long portNo;
    @XmlElement(name = "SslSetting")
    protected CmTypeSslSetting sslSetting;
    @XmlElement(name = "TimeOut")
    protected long timeOut;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public long getPortNo() {
        return portNo;
    }

    public void setPortNo(long value) {
        this.portNo = value;
    }

    public CmTypeSslSetting getSslSetting() {
        return sslSetting;
    }

    public void setSslSetting(CmTypeSslSetting value) {
        this.sslSetting = value;
    }

    public void setTimeOut(long value) {
        this.timeOut = value;
    }
}
