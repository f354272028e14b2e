// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DigitalSendInfo {

    protected DeliveredFiles deliveredFiles;

    public DigitalSendInfo() {
    }

    public DigitalSendInfo(final DeliveredFiles deliveredFiles) {
        this.deliveredFiles = deliveredFiles;
    }

    public DeliveredFiles getDeliveredFiles() {
        return deliveredFiles;
    }

    public void setDeliveredFiles(final DeliveredFiles value) {
        this.deliveredFiles = value;
    }

    @Override
    public String toString() {
        return "DigitalSendInfo{" + "deliveredFiles=" + deliveredFiles + "}";
    }
}
