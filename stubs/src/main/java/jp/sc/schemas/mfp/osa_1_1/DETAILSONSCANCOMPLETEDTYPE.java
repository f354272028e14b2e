/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DETAILSONSCANCOMPLETEDTYPE")
public class DETAILSONSCANCOMPLETEDTYPE extends EVENTDETAILSTYPE {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "mfp-job-id")
    private MFPJOBIDTYPE mfpJobId;

    @XmlElement(name = "page-count")
    private BigInteger pageCount;

    public MFPJOBIDTYPE getMfpJobId() {
        return mfpJobId;
    }

    public void setMfpJobId(MFPJOBIDTYPE value) {
        this.mfpJobId = value;
    }

    public BigInteger getPageCount() {
        return pageCount;
    }
}
