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
@XmlType(name = "MFPEXTENSIONSTYPE")
public class MFPEXTENSIONSTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "auth-extension")
    private List<AUTHEXTENSIONTYPE> authExtension;

    public List<AUTHEXTENSIONTYPE> getAuthExtension() {
        if (authExtension == null) {
            authExtension = new ArrayList<>();
        }
        return authExtension;
    }
}
