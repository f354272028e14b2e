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
@XmlType(name = "MFPJOBIDTYPE")
public class MFPJOBIDTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "job-id")
    private OSAJOBIDTYPE jobId;

    @XmlElement(name = "session-id")
    private String sessionId;

    public OSAJOBIDTYPE getJobId() {
        return jobId;
    }

    public void setJobId(OSAJOBIDTYPE value) {
        this.jobId = value;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }
}
