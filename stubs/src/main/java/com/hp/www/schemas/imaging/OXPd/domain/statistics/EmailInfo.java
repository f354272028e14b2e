// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EmailInfo {

    protected DigitalSendInfo digitalSendInfo;

    public EmailInfo() {
    }

    public EmailInfo(final DigitalSendInfo digitalSendInfo) {
        this.digitalSendInfo = digitalSendInfo;
    }

    public DigitalSendInfo getDigitalSendInfo() {
        return digitalSendInfo;
    }

    public void setDigitalSendInfo(final DigitalSendInfo value) {
        this.digitalSendInfo = value;
    }

    @Override
    public String toString() {
        return "EmailInfo{" + "digitalSendInfo=" + digitalSendInfo + "}";
    }
}
