/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeAppResExtGetApplicationDetails {
    @XmlElement(name = "DetailSetting")
    protected CmTypeDetailSetting detailSetting;
    @XmlElement(name = "LicenseInfo")
    protected CmTypeLicenseInfo licenseInfo;
    @XmlElement(name = "Result")
    protected CmTypeResult result;

    public CmTypeDetailSetting getDetailSetting() {
        return detailSetting;
    }

    public void setDetailSetting(CmTypeDetailSetting value) {
        this.detailSetting = value;
    }

    public CmTypeLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public CmTypeResult getResult() {
        return result;
    }

    public void setResult(CmTypeResult value) {
        this.result = value;
    }
}
