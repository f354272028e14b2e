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
@XmlType(name = "HelloResponse")
@XmlRootElement(name = "HelloResponse")
public class HelloResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "generic")
    private String generic;

    @XmlElement(name = "set-extensions")
    private MFPEXTENSIONSTYPE setExtensions;

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String value) {
        this.generic = value;
    }

    public void setSetExtensions(MFPEXTENSIONSTYPE value) {
        this.setExtensions = value;
    }
}
