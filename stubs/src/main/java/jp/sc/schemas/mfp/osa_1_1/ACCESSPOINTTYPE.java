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
@XmlType(name = "ACCESSPOINTTYPE")
public class ACCESSPOINTTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "url-type")
    private EADDRESSPOINTTYPE URLType;

    @XmlElement(name = "value")
    private String value;

    public void setURLType(EADDRESSPOINTTYPE value) {
        this.URLType = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
