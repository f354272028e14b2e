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
@XmlType(name = "ERRORTYPE")
public class ERRORTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "code")
    private EOSAERRORMAINCODETYPE code;

    @XmlElement(name = "severity")
    private EOSAERRORSEVERITYTYPE severity;

    @XmlElement(name = "description")
    private String description;

    public EOSAERRORMAINCODETYPE getCode() {
        return code;
    }

    public EOSAERRORSEVERITYTYPE getSeverity() {
        return severity;
    }

    public String getDescription() {
        return description;
    }
}
