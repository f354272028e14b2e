/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeBrowserInfo {
    @XmlElement(name = "Cookie")
    protected short cookie;
    @XmlElement(name = "FolderID")
    protected String folderID;
    @XmlElement(name = "PrimaryURL")
    protected String primaryURL;
    @XmlElement(name = "SecondaryURL")
    protected String secondaryURL;
    @XmlElement(name = "StatusBarSetting")
    protected TypeStatusBarSetting statusBarSetting;
    @XmlElement(name = "TimeOut")
    protected long timeOut;

    public void setCookie(short value) {
        this.cookie = value;
    }

    public void setFolderID(String value) {
        this.folderID = value;
    }

    public void setPrimaryURL(String value) {
        this.primaryURL = value;
    }

    public void setSecondaryURL(String value) {
        this.secondaryURL = value;
    }

    public void setStatusBarSetting(TypeStatusBarSetting value) {
        this.statusBarSetting = value;
    }

    public void setTimeOut(long value) {
        this.timeOut = value;
    }
}
