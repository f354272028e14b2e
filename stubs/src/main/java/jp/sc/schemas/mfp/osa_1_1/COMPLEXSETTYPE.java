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
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPLEXSETTYPE")
public class COMPLEXSETTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "sys-name")
    private String sysName;

    @XmlElement(name = "property")
    private List<PROPERTYSETTYPE> property;

    @XmlElement(name = "complex")
    private List<COMPLEXSETTYPE> complex;

    public String getSysName() {
        return sysName;
    }

    public void setSysName(String value) {
        this.sysName = value;
    }

    public List<PROPERTYSETTYPE> getProperty() {
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }

    public List<COMPLEXSETTYPE> getComplex() {
        if (complex == null) {
            complex = new ArrayList<>();
        }
        return complex;
    }
}
