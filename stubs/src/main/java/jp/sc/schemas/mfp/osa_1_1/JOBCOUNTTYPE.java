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
@XmlType(name = "JOBCOUNTTYPE")
public class JOBCOUNTTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "at")
    private EJOBMARKTYPE at;

    @XmlElement(name = "value")
    private int value;

    public EJOBMARKTYPE getAt() {
        return at;
    }

    public void setAt(EJOBMARKTYPE value) {
        this.at = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
