/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeImageTransferProtocolSettingWebDavConfiguration {
    @XmlElement(name = "Address")
    protected String address;
    @XmlElement(name = "Folder")
    protected String folder;
    @XmlElement(name = "Password")
    protected String password;
    @XmlElement(name = "PortNo")
    protected long portNo;
    @XmlElement(name = "Proxy")
    protected short proxy;
    @XmlElement(name = "SslSetting")
    protected CmTypeSslSetting sslSetting;
    @XmlElement(name = "User")
    protected String user;

    public void setAddress(String value) {
        this.address = value;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String value) {
        this.folder = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setPortNo(long value) {
        this.portNo = value;
    }

    public void setProxy(short value) {
        this.proxy = value;
    }

    public void setSslSetting(CmTypeSslSetting value) {
        this.sslSetting = value;
    }

    public void setUser(String value) {
        this.user = value;
    }
}
