// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanJobStatus {

    protected int totalImagesScanned;

    public ScanJobStatus() {
    }

    public ScanJobStatus(final int totalImagesScanned) {
        this.totalImagesScanned = totalImagesScanned;
    }

    public int getTotalImagesScanned() {
        return totalImagesScanned;
    }

    public void setTotalImagesScanned(final int value) {
        this.totalImagesScanned = value;
    }

    @Override
    public String toString() {
        return "ScanJobStatus{" + "totalImagesScanned=" + totalImagesScanned + "}";
    }
}
