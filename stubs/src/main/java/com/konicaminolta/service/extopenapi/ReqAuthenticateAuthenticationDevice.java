/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReqAuthenticateAuthenticationDevice {
    @XmlElement(name = "CardType")
    protected Short cardType;
    @XmlElement(name = "Manufacturer")
    protected String manufacturer;
    @XmlElement(name = "Product")
    protected String product;

    public Short getCardType() {
        return cardType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProduct() {
        return product;
    }
}
