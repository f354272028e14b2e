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
@XmlType(name = "ALLOWEDVALUELISTTYPE")
public class ALLOWEDVALUELISTTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "allowed")
    private List<String> allowed;

    public List<String> getAllowed() {
        if (allowed == null) {
            allowed = new ArrayList<>();
        }
        return allowed;
    }
}
