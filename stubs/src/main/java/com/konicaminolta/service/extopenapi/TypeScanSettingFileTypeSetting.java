/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeScanSettingFileTypeSetting {
    @XmlElement(name = "PdfEncryption")
    protected PdfEncryption pdfEncryption;
    @XmlElement(name = "Value")
    protected short value;

    public void setPdfEncryption(PdfEncryption value) {
        this.pdfEncryption = value;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }
}
