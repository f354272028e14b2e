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

/**
 * Field-mapped JAXB holder; accessors store values unchecked, and getSubFeature lazily creates an
 * empty list and returns that live list, so callers add entries to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ACLMAINFEATURETYPE")
public class ACLMAINFEATURETYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "sys-name")
    private String sysName;

    @XmlElement(name = "allow")
    private boolean allow;

    @XmlElement(name = "setting-constraints")
    private ArrayOfACLPROPERTYTYPE settingConstraints;

    @XmlElement(name = "sub-feature")
    private List<ACLSUBFEATURETYPE> subFeature;

    public String getSysName() {
        return sysName;
    }

    public void setSysName(String value) {
        this.sysName = value;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean value) {
        this.allow = value;
    }

    public ArrayOfACLPROPERTYTYPE getSettingConstraints() {
        return settingConstraints;
    }

    public void setSettingConstraints(ArrayOfACLPROPERTYTYPE value) {
        this.settingConstraints = value;
    }

    public List<ACLSUBFEATURETYPE> getSubFeature() {
        if (subFeature == null) {
            subFeature = new ArrayList<>();
        }
        return subFeature;
    }
}
