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
@XmlType(name = "RESOURCESTYPE")
public class RESOURCESTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "paper-out")
    private List<RESOURCEPAPERTYPE> paperOut;

    @XmlElement(name = "delivery-info")
    private List<RESOURCEACCESSPOINTTYPE> deliveryInfo;

    public List<RESOURCEPAPERTYPE> getPaperOut() {
        if (paperOut == null) {
            paperOut = new ArrayList<>();
        }
        return paperOut;
    }

    public List<RESOURCEACCESSPOINTTYPE> getDeliveryInfo() {
        if (deliveryInfo == null) {
            deliveryInfo = new ArrayList<>();
        }
        return deliveryInfo;
    }
}
