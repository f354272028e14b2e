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
@XmlType(name = "AUTHEXTENSIONTYPE")
public class AUTHEXTENSIONTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "data-type")
    private String dataType;

    @XmlElement(name = "metadata")
    private ArrayOfPROPERTYTYPE metadata;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String value) {
        this.dataType = value;
    }

    public ArrayOfPROPERTYTYPE getMetadata() {
        return metadata;
    }

    public void setMetadata(ArrayOfPROPERTYTYPE value) {
        this.metadata = value;
    }
}
