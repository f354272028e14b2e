/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Hello")
@XmlRootElement(name = "Hello")
public class Hello implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "generic")
    private String generic;

    @XmlElement(name = "device-info")
    private DEVICEINFOTYPE deviceInfo;

    @XmlElement(name = "product-version")
    private String productVersion;

    @XmlElement(name = "mfp-web-services")
    private MFPWEBSERVICESTYPE mfpWebServices;

    @XmlElement(name = "extensions")
    private MFPEXTENSIONSTYPE extensions;

    @XmlElement(name = "credentials")
    private CREDENTIALSTYPE credentials;

    @XmlElement(name = "xml-doc-acl")
    private ACLDOCTYPE xmlDocAcl;

    @XmlElement(name = "xml-doc-limits")
    private LIMITSDOCTYPE xmlDocLimits;

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String value) {
        this.generic = value;
    }

    public DEVICEINFOTYPE getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DEVICEINFOTYPE value) {
        this.deviceInfo = value;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String value) {
        this.productVersion = value;
    }

    public MFPWEBSERVICESTYPE getMfpWebServices() {
        return mfpWebServices;
    }

    public void setMfpWebServices(MFPWEBSERVICESTYPE value) {
        this.mfpWebServices = value;
    }

    public MFPEXTENSIONSTYPE getExtensions() {
        return extensions;
    }

    public void setExtensions(MFPEXTENSIONSTYPE value) {
        this.extensions = value;
    }

    public CREDENTIALSTYPE getCredentials() {
        return credentials;
    }

    public void setCredentials(CREDENTIALSTYPE value) {
        this.credentials = value;
    }

    public ACLDOCTYPE getXmlDocAcl() {
        return xmlDocAcl;
    }

    public void setXmlDocAcl(ACLDOCTYPE value) {
        this.xmlDocAcl = value;
    }

    public LIMITSDOCTYPE getXmlDocLimits() {
        return xmlDocLimits;
    }

    public void setXmlDocLimits(LIMITSDOCTYPE value) {
        this.xmlDocLimits = value;
    }
}
