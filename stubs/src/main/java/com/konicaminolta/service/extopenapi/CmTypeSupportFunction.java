/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Holds boxed Short fields bound by JAXB field access, each null until set or read from XML; Fax2,
 * IFax, SipFax and UsbHostBoard have getters only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeSupportFunction {
    @XmlElement(name = "Copy")
    protected Short copy;
    @XmlElement(name = "Fax")
    protected Short fax;
    @XmlElement(name = "Fax2")
    protected Short fax2;
    @XmlElement(name = "IFax")
    protected Short iFax;
    @XmlElement(name = "Print")
    protected Short print;
    @XmlElement(name = "Scan")
    protected Short scan;
    @XmlElement(name = "SipFax")
    protected Short sipFax;
    @XmlElement(name = "UsbHostBoard")
    protected Short usbHostBoard;

    public Short getCopy() {
        return copy;
    }

    public void setCopy(Short value) {
        this.copy = value;
    }

    public Short getFax() {
        return fax;
    }

    public void setFax(Short value) {
        this.fax = value;
    }

    public Short getFax2() {
        return fax2;
    }

    public Short getIFax() {
        return iFax;
    }

    public Short getPrint() {
        return print;
    }

    public void setPrint(Short value) {
        this.print = value;
    }

    public Short getScan() {
        return scan;
    }

    public void setScan(Short value) {
        this.scan = value;
    }

    public Short getSipFax() {
        return sipFax;
    }

    public Short getUsbHostBoard() {
        return usbHostBoard;
    }
}
