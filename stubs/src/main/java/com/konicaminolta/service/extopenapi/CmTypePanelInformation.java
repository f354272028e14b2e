/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypePanelInformation {
    @XmlElement(name = "ColorInformation")
    protected CmTypeColorInformation colorInformation;
    @XmlElement(name = "LogicalSize")
    protected CmTypeSize logicalSize;
    @XmlElement(name = "PhysicalSize")
    protected CmTypeSize physicalSize;

    public CmTypeColorInformation getColorInformation() {
        return colorInformation;
    }

    public void setColorInformation(CmTypeColorInformation value) {
        this.colorInformation = value;
    }

    public CmTypeSize getLogicalSize() {
        return logicalSize;
    }

    public void setLogicalSize(CmTypeSize value) {
        this.logicalSize = value;
    }

    public CmTypeSize getPhysicalSize() {
        return physicalSize;
    }

    public void setPhysicalSize(CmTypeSize value) {
        this.physicalSize = value;
    }
}
