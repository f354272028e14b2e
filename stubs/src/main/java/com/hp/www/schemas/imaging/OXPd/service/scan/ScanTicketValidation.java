// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanTicketValidation {

    protected boolean isScanTicketValid;
    protected String reason;

    public ScanTicketValidation() {
    }

    public ScanTicketValidation(final boolean isScanTicketValid, final String reason) {
        this.isScanTicketValid = isScanTicketValid;
        this.reason = reason;
    }

    public boolean isIsScanTicketValid() {
        return isScanTicketValid;
    }

    public void setIsScanTicketValid(final boolean value) {
        this.isScanTicketValid = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String value) {
        this.reason = value;
    }

    @Override
    public String toString() {
        return "ScanTicketValidation{" + "isScanTicketValid=" + isScanTicketValid
                + ", reason=" + reason + "}";
    }
}
