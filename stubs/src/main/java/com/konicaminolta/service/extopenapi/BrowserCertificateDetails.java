/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class BrowserCertificateDetails {
    @XmlElement(name = "IssuerDN")
    protected DistinguishedName issuerDN;
    @XmlElement(name = "SerialNumber")
    protected String serialNumber;
    @XmlElement(name = "SubjectDN")
    protected DistinguishedName subjectDN;

    public DistinguishedName getIssuerDN() {
        return issuerDN;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public DistinguishedName getSubjectDN() {
        return subjectDN;
    }
}
