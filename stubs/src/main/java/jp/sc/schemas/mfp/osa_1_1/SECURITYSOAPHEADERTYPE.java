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
@XmlType(name = "SECURITYSOAPHEADERTYPE")
@XmlRootElement(name = "security-header")
public class SECURITYSOAPHEADERTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "credentials")
    private CREDENTIALSTYPE credentials;

    @XmlElement(name = "license-key")
    private String licenseKey;

    public CREDENTIALSTYPE getCredentials() {
        return credentials;
    }

    public void setCredentials(CREDENTIALSTYPE value) {
        this.credentials = value;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String value) {
        this.licenseKey = value;
    }
}
