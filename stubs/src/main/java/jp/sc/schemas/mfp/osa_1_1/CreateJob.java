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
@XmlType(name = "CreateJob")
@XmlRootElement(name = "CreateJob")
public class CreateJob implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "generic")
    private String generic;

    @XmlElement(name = "job-type")
    private EMFPJOBTYPE jobType;

    @XmlElement(name = "ui-session-id")
    private String UISessionId;

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String value) {
        this.generic = value;
    }

    public EMFPJOBTYPE getJobType() {
        return jobType;
    }

    public void setJobType(EMFPJOBTYPE value) {
        this.jobType = value;
    }

    public String getUISessionId() {
        return UISessionId;
    }

    public void setUISessionId(String value) {
        this.UISessionId = value;
    }
}
