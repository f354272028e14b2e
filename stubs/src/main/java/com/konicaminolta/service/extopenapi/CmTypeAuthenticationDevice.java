/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeAuthenticationDevice {
    @XmlElement(name = "FwVersion")
    protected String fwVersion;
    @XmlElement(name = "Manufacturer")
    protected String manufacturer;
    @XmlElement(name = "Product")
    protected String product;
    @XmlElement(name = "SerialNum")
    protected String serialNum;

    public String getFwVersion() {
        return fwVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProduct() {
        return product;
    }

    public String getSerialNum() {
        return serialNum;
    }
}
