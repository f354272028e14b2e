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
@XmlType(name = "JOBSTATUSTYPE")
public class JOBSTATUSTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "status")
    private EJOBSTATUSTYPE status;

    @XmlElement(name = "details")
    private JOBSTATUSDETAILSTYPE details;

    public EJOBSTATUSTYPE getStatus() {
        return status;
    }

    public void setStatus(EJOBSTATUSTYPE value) {
        this.status = value;
    }

    public JOBSTATUSDETAILSTYPE getDetails() {
        return details;
    }

    public void setDetails(JOBSTATUSDETAILSTYPE value) {
        this.details = value;
    }
}
