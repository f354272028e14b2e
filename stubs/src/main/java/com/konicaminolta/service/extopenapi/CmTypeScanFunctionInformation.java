/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Binds these three protected fields straight to the named XML elements by JAXB field access, each
 * with a getter and a setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeScanFunctionInformation {
    @XmlElement(name = "ColorModeList")
    protected TypeColorModeList colorModeList;
    @XmlElement(name = "FileTypeList")
    protected TypeFileTypeList fileTypeList;
    @XmlElement(name = "ResolutionList")
    protected TypeResolutionList resolutionList;

    public TypeColorModeList getColorModeList() {
        return colorModeList;
    }

    public void setColorModeList(TypeColorModeList value) {
        this.colorModeList = value;
    }

    public TypeFileTypeList getFileTypeList() {
        return fileTypeList;
    }

    public void setFileTypeList(TypeFileTypeList value) {
        this.fileTypeList = value;
    }

    public TypeResolutionList getResolutionList() {
        return resolutionList;
    }

    public void setResolutionList(TypeResolutionList value) {
        this.resolutionList = value;
    }
}
