/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SCREENINFOTYPE")
public class SCREENINFOTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "main-mode")
    private String mainMode;

    @XmlElement(name = "sub-mode")
    private String subMode;

    @XmlElement(name = "app-address")
    private String appAddress;

    public String getMainMode() {
        return mainMode;
    }

    public void setMainMode(String value) {
        this.mainMode = value;
    }

    public String getSubMode() {
        return subMode;
    }

    public void setSubMode(String value) {
        this.subMode = value;
    }

    public String getAppAddress() {
        return appAddress;
    }

    public void setAppAddress(String value) {
        this.appAddress = value;
    }
}
