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
@XmlType(name = "PROPERTYDSCTYPE")
public class PROPERTYDSCTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "sys-name")
    private String sysName;

    @XmlElement(name = "value")
    private String value;

    @XmlElement(name = "allowed-value-list")
    private ALLOWEDVALUELISTTYPE allowedValueList;

    public String getSysName() {
        return sysName;
    }

    public void setSysName(String value) {
        this.sysName = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ALLOWEDVALUELISTTYPE getAllowedValueList() {
        return allowedValueList;
    }

    public void setAllowedValueList(ALLOWEDVALUELISTTYPE value) {
        this.allowedValueList = value;
    }
}
