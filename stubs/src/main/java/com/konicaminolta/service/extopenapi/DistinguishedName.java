/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DistinguishedName {
    @XmlElement(name = "CommonName")
    protected String commonName;
    @XmlElement(name = "Country")
    protected String country;
    @XmlElement(name = "Organization")
    protected String organization;
    @XmlElement(name = "OrganizationalUnit")
    protected String organizationalUnit;

    public String getCommonName() {
        return commonName;
    }

    public String getCountry() {
        return country;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }
}
