/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeScreenFileList {
    @XmlElement(name = "CustomSetting")
    protected Msg1TypeCustomSetting customSetting;
    @XmlElement(name = "DeleteButton")
    protected TypeScreenDeleteButton deleteButton;
    @XmlElement(name = "DynamicLinkButton")
    protected CmTypeLinkButton dynamicLinkButton;
    @XmlElement(name = "FileLinkButton")
    protected TypeFileLinkButton fileLinkButton;
    @XmlElement(name = "ListType")
    protected short listType;
    @XmlElement(name = "SelectAllButton")
    protected TypeSelectAllButton selectAllButton;

    public void setCustomSetting(Msg1TypeCustomSetting value) {
        this.customSetting = value;
    }

    public void setDeleteButton(TypeScreenDeleteButton value) {
        this.deleteButton = value;
    }

    public void setDynamicLinkButton(CmTypeLinkButton value) {
        this.dynamicLinkButton = value;
    }

    public void setFileLinkButton(TypeFileLinkButton value) {
        this.fileLinkButton = value;
    }

    public void setListType(short value) {
        this.listType = value;
    }

    public void setSelectAllButton(TypeSelectAllButton value) {
        this.selectAllButton = value;
    }
}
