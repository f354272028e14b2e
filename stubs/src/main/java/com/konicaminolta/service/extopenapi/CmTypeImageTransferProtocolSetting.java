/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CmTypeImageTransferProtocolSetting {
    @XmlElement(name = "ImageTransfer")
    protected TypeImageTransferProtocolSettingImageTransfer imageTransfer;
    @XmlElement(name = "Type")
    protected short type;
    @XmlElement(name = "WebDavConfiguration")
    protected TypeImageTransferProtocolSettingWebDavConfiguration webDavConfiguration;

    public void setImageTransfer(TypeImageTransferProtocolSettingImageTransfer value) {
        this.imageTransfer = value;
    }

    public void setType(short value) {
        this.type = value;
    }

    public TypeImageTransferProtocolSettingWebDavConfiguration getWebDavConfiguration() {
        return webDavConfiguration;
    }

    public void setWebDavConfiguration(TypeImageTransferProtocolSettingWebDavConfiguration value) {
        this.webDavConfiguration = value;
    }
}
