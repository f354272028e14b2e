/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccountMap {
    @XmlElement(name = "CopyMap")
    protected CopyMap copyMap;
    @XmlElement(name = "FaxMapList")
    protected FaxMapList faxMapList;
    @XmlElement(name = "PrintMap")
    protected PrintMap printMap;
    @XmlElement(name = "ScanMap")
    protected ScanMap scanMap;

    public void setCopyMap(CopyMap value) {
        this.copyMap = value;
    }

    public void setFaxMapList(FaxMapList value) {
        this.faxMapList = value;
    }

    public void setPrintMap(PrintMap value) {
        this.printMap = value;
    }

    public void setScanMap(ScanMap value) {
        this.scanMap = value;
    }
}
