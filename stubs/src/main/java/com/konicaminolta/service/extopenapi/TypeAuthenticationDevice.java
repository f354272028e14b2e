/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAuthenticationDevice {
    @XmlElement(name = "FwVersion")
    protected String fwVersion;
    @XmlElement(name = "Manufacturer")
    protected String manufacturer;
    @XmlElement(name = "Product")
    protected String product;
    @XmlElement(name = "SerialNum")
    protected String serialNum;

    public void setFwVersion(String value) {
        this.fwVersion = value;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public void setProduct(String value) {
        this.product = value;
    }

    public void setSerialNum(String value) {
        this.serialNum = value;
    }
}
