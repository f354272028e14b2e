// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import com.hp.www.schemas.imaging.OXPd.common.ThreeStateBoolean;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScannerStatus {

    protected boolean isBusy;
    protected boolean isOnline;
    protected ThreeStateBoolean isPaperInAdf;

    public ScannerStatus() {
    }

    public ScannerStatus(final boolean isBusy, final boolean isOnline, final ThreeStateBoolean isPaperInAdf) {
        this.isBusy = isBusy;
        this.isOnline = isOnline;
        this.isPaperInAdf = isPaperInAdf;
    }

    public boolean isIsBusy() {
        return isBusy;
    }

    public void setIsBusy(final boolean value) {
        this.isBusy = value;
    }

    public boolean isIsOnline() {
        return isOnline;
    }

    public void setIsOnline(final boolean value) {
        this.isOnline = value;
    }

    public ThreeStateBoolean getIsPaperInAdf() {
        return isPaperInAdf;
    }

    public void setIsPaperInAdf(final ThreeStateBoolean value) {
        this.isPaperInAdf = value;
    }

    @Override
    public String toString() {
        return "ScannerStatus{" + "isBusy=" + isBusy
                + ", isOnline=" + isOnline
                + ", isPaperInAdf=" + isPaperInAdf + "}";
    }
}
