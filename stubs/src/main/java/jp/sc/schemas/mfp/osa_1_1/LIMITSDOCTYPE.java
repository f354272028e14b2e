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
@XmlType(name = "LIMITSDOCTYPE")
public class LIMITSDOCTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "action-for-suspended-job")
    private String actionForSuspendedJob;

    @XmlElement(name = "limits")
    private List<LIMITSTYPE> limits;

    public void setActionForSuspendedJob(String value) {
        this.actionForSuspendedJob = value;
    }

    public List<LIMITSTYPE> getLimits() {
        if (limits == null) {
            limits = new ArrayList<>();
        }
        return limits;
    }
}
