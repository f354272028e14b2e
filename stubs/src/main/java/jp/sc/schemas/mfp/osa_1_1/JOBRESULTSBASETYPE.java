/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JOBRESULTSBASETYPE")
@XmlSeeAlso({JOBRESULTSSCANTYPE.class, JOBRESULTSPRINTTYPE.class, JOBRESULTSCOPYTYPE.class, JOBRESULTSDOCFILINGTYPE.class})
public class JOBRESULTSBASETYPE extends JOBRESULTSABSTRACTTYPE {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "mfp-job-id")
    private MFPJOBIDTYPE mfpJobId;

    @XmlElement(name = "job-mode")
    private PROPERTYTYPE jobMode;

    @XmlElement(name = "user-info")
    private CREDENTIALSBASETYPE userInfo;

    @XmlElement(name = "properties")
    private ArrayOfPROPERTYSETTYPE properties;

    @XmlElement(name = "resources")
    private RESOURCESTYPE resources;

    public MFPJOBIDTYPE getMfpJobId() {
        return mfpJobId;
    }

    public void setMfpJobId(MFPJOBIDTYPE value) {
        this.mfpJobId = value;
    }

    public PROPERTYTYPE getJobMode() {
        return jobMode;
    }

    public void setJobMode(PROPERTYTYPE value) {
        this.jobMode = value;
    }

    public CREDENTIALSBASETYPE getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(CREDENTIALSBASETYPE value) {
        this.userInfo = value;
    }

    public ArrayOfPROPERTYSETTYPE getProperties() {
        return properties;
    }

    public void setProperties(ArrayOfPROPERTYSETTYPE value) {
        this.properties = value;
    }

    public RESOURCESTYPE getResources() {
        return resources;
    }

    public void setResources(RESOURCESTYPE value) {
        this.resources = value;
    }
}
