/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Holds scan options that JAXB reads straight from the fields, so values given through the setters
 * are marshalled although only the file type setting can be read back in Java.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeScanSetting {
    @XmlElement(name = "ColorSetting")
    protected TypeScanSettingColorSetting colorSetting;
    @XmlElement(name = "DirectionSetting")
    protected TypeDirectionSetting directionSetting;
    @XmlElement(name = "Duplex")
    protected TypeDuplex duplex;
    @XmlElement(name = "FileTypeSetting")
    protected TypeScanSettingFileTypeSetting fileTypeSetting;
    @XmlElement(name = "OriginalTypeSetting")
    protected TypeOriginalTypeSetting originalTypeSetting;
    @XmlElement(name = "ResolutionSetting")
    protected TypeScanSettingResolutionSetting resolutionSetting;
    @XmlElement(name = "ScanSizeSetting")
    protected TypeScanSizeSetting scanSizeSetting;
    @XmlElement(name = "SeparateScan")
    protected TypeSeparateScan separateScan;

    public void setColorSetting(TypeScanSettingColorSetting value) {
        this.colorSetting = value;
    }

    public void setDirectionSetting(TypeDirectionSetting value) {
        this.directionSetting = value;
    }

    public void setDuplex(TypeDuplex value) {
        this.duplex = value;
    }

    public TypeScanSettingFileTypeSetting getFileTypeSetting() {
        return fileTypeSetting;
    }

    public void setFileTypeSetting(TypeScanSettingFileTypeSetting value) {
        this.fileTypeSetting = value;
    }

    public void setOriginalTypeSetting(TypeOriginalTypeSetting value) {
        this.originalTypeSetting = value;
    }

    public void setResolutionSetting(TypeScanSettingResolutionSetting value) {
        this.resolutionSetting = value;
    }

    public void setScanSizeSetting(TypeScanSizeSetting value) {
        this.scanSizeSetting = value;
    }

    public void setSeparateScan(TypeSeparateScan value) {
        this.separateScan = value;
    }
}
