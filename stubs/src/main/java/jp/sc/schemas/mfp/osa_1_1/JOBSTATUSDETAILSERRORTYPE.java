/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JOBSTATUSDETAILSERRORTYPE")
public class JOBSTATUSDETAILSERRORTYPE extends JOBSTATUSDETAILSTYPE {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "error-list")
    private ERRORLISTTYPE errorList;

    public ERRORLISTTYPE getErrorList() {
        return errorList;
    }
}
