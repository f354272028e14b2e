/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeLicenseInfo {
    @XmlElement(name = "ApplicationCode")
    protected String applicationCode;
    @XmlElement(name = "ExpireDate")
    protected String expireDate;
    @XmlElement(name = "IndexCode")
    protected String indexCode;
    @XmlElement(name = "RegionCode")
    protected String regionCode;
    @XmlElement(name = "VendorCode")
    protected String vendorCode;

    public String getApplicationCode() {
        return applicationCode;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getIndexCode() {
        return indexCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getVendorCode() {
        return vendorCode;
    }
}
