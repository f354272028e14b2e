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
@XmlType(name = "DEVICEINFOTYPE")
public class DEVICEINFOTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "uuid")
    private String uuid;

    @XmlElement(name = "osaversion")
    private String osaversion;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getOsaversion() {
        return osaversion;
    }

    public void setOsaversion(String value) {
        this.osaversion = value;
    }
}
